/*
 * Builds a 27-slot chest menu for one election, with an info banner, a start-now button, a
 * countdown entry and a back arrow, and routes clicks by slot. open fills the inventory from the
 * Election captured at construction. onClick instead looks the election up again by name, so each
 * action works on the manager's current record. After a start attempt the menu is rebuilt as a new
 * instance from a fresh lookup, so the button colour and the status line show the state after the
 * attempt.
 */
package de.belrevel.plugin.gui.campaign;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.EditElectionMenu;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;
import de.belrevel.plugin.util.StatusUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Campaign settings: the start-now action and the countdown settings.
 */
public class CampaignSettingsMenu implements GUIHolder {

    /**
     * Positions in the three-row grid: 4 is the centre of the top row, 11 and 15 flank the centre
     * of the middle row, and 22 is the centre of the bottom row.
     */
    private static final int SLOT_INFO = 4;
    private static final int SLOT_START_NOW = 11;
    private static final int SLOT_COUNTDOWN = 15;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * Assigned on each open call; getInventory returns null until the first open.
     */
    private Inventory inventory;

    public CampaignSettingsMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 27,
                messages.get("gui-campaign-settings-title", "name", election.getName()));

        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.ORANGE_BANNER)
                .name("&e" + election.getName())
                .lore(messages.get("gui-campaign-status",
                        "status_color", StatusUtil.color(election.getStatus()),
                        "status", StatusUtil.label(messages, election.getStatus())))
                .build());

        // Only a PENDING election can be started. Any other status shows a gray dye with a single
        // disabled line, but the slot stays clickable and onClick checks the status again.
        boolean canStart = election.getStatus() == ElectionStatus.PENDING;
        String[] startLore = canStart
                ? messages.getLoreLines("gui-campaign-start-now-lore")
                : new String[]{messages.raw("gui-campaign-start-now-disabled")};
        inventory.setItem(SLOT_START_NOW, ItemBuilder.of(canStart ? Material.ORANGE_DYE : Material.GRAY_DYE)
                .name(messages.raw("gui-campaign-start-now-name"))
                .lore(startLore)
                .build());

        inventory.setItem(SLOT_COUNTDOWN, ItemBuilder.of(Material.CLOCK)
                .name(messages.raw("gui-campaign-countdown-name"))
                .lore(messages.getLoreLines("gui-campaign-countdown-lore"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-back-election")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();
        // Re-fetched by name because the captured election may have changed or been removed since
        // the menu was drawn.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            return;
        }
        switch (slot) {
            case SLOT_START_NOW -> {
                if (fresh.getStatus() == ElectionStatus.PENDING) {
                    // The broadcast goes out only when startCampaign reports success; the menu is
                    // reopened in either case.
                    if (plugin.getElectionManager().startCampaign(fresh)) {
                        String msg = messages.prefix()
                                + messages.raw("campaign-started").replace("%name%", fresh.getName());
                        Bukkit.broadcastMessage(msg);
                    }
                    // Looks the election up again rather than reusing fresh, so the redrawn menu
                    // reflects the status after the start attempt.
                    new CampaignSettingsMenu(plugin,
                            plugin.getElectionManager().getElection(fresh.getName())).open(player);
                }
            }
            case SLOT_COUNTDOWN -> new CountdownSettingsMenu(plugin, fresh).open(player);
            case SLOT_BACK -> new EditElectionMenu(plugin, fresh).open(player);
            // Clicks on empty or unlisted slots do nothing.
            default -> { }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
