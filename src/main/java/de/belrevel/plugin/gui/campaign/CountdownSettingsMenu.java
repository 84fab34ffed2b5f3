/*
 * Builds a 27-slot admin menu with four dye buttons, one for each countdown display type, plus a
 * back arrow. Each button shows and toggles a boolean in the plugin config. open draws the current
 * state. onClick flips the matching config key, saves it and calls open again so the button
 * redraws. The menu keeps the Election it was opened for only to find the campaign settings menu
 * again on back.
 */
package de.belrevel.plugin.gui.campaign;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Admin-Untermenü: einzelne Countdown-Anzeigearten (Scoreboard/Actionbar/Chat/GUI) ein-/ausschalten. */
public class CountdownSettingsMenu implements GUIHolder {

    /**
     * Slots 10 to 16 lie in the middle row of the 3x9 grid. Each slot constant also selects a
     * config key in onClick, so both places must change together.
     */
    private static final int SLOT_SCOREBOARD = 10;
    private static final int SLOT_ACTIONBAR = 12;
    private static final int SLOT_CHAT = 14;
    private static final int SLOT_GUI = 16;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;

    private Inventory inventory;

    public CountdownSettingsMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                msg.raw("gui-countdown-settings-title"));

        inventory.setItem(SLOT_SCOREBOARD, toggleItem(
                "campaign.countdown.scoreboard", "gui-countdown-scoreboard", msg));
        inventory.setItem(SLOT_ACTIONBAR, toggleItem(
                "campaign.countdown.actionbar", "gui-countdown-actionbar", msg));
        inventory.setItem(SLOT_CHAT, toggleItem(
                "campaign.countdown.chat", "gui-countdown-chat", msg));
        inventory.setItem(SLOT_GUI, toggleItem(
                "campaign.countdown.gui", "gui-countdown-gui", msg));

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-back-election")).build());

        player.openInventory(inventory);
    }

    private ItemStack toggleItem(String configPath, String labelKey, MessageUtil msg) {
        // A missing key reads as true, so every display counts as enabled until it is switched off
        // once. onClick uses the same default, so the shown state and the toggled state agree.
        boolean on = plugin.getConfig().getBoolean(configPath, true);
        String state = on ? msg.raw("gui-value-on") : msg.raw("gui-value-off");
        return ItemBuilder.of(on ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get(labelKey, "value", state))
                .lore(msg.raw("gui-countdown-hint"))
                .build();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Without the admin permission every click, including back, is ignored.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();

        String configPath = switch (slot) {
            case SLOT_SCOREBOARD -> "campaign.countdown.scoreboard";
            case SLOT_ACTIONBAR -> "campaign.countdown.actionbar";
            case SLOT_CHAT -> "campaign.countdown.chat";
            case SLOT_GUI -> "campaign.countdown.gui";
            default -> null;
        };

        if (slot == SLOT_BACK) {
            // The election is looked up again by name because the held instance dates from when
            // the menu was built. If it no longer exists, the inventory is just closed.
            Election fresh = plugin.getElectionManager().getElection(election.getName());
            if (fresh != null) {
                new CampaignSettingsMenu(plugin, fresh).open(player);
            } else {
                player.closeInventory();
            }
            return;
        }

        if (configPath != null) {
            // Example: an absent key reads true, so false is written and saved, and the reopened
            // menu shows the gray off dye.
            boolean current = plugin.getConfig().getBoolean(configPath, true);
            plugin.getConfig().set(configPath, !current);
            plugin.saveConfig();
            open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
