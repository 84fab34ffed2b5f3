/*
 * Lets an admin view and change the multi-round settings of one election in a 27-slot inventory.
 * open draws three toggles (lime dye for on, gray for off), two numeric values and the current
 * round from the Election it was given. onClick checks the admin permission, fetches the election
 * again by name, applies the change through the election manager, and then opens a new instance of
 * this menu built from the stored election, so the display shows the saved values. Left clicks
 * raise numeric values and right clicks lower them; the back arrow returns to
 * AdvancedElectionMenu.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * A menu for configuring multi-round / run-off voting settings of an election:
 * multi-round toggle, maximum number of rounds, required majority percentage,
 * keeping candidates between rounds and the run-off toggle.
 */
public class RoundsSettingsMenu implements GUIHolder {

    /**
     * Open and onClick share this slot layout, so changing a constant moves both the item and its
     * click handler.
     */
    private static final int SLOT_MULTI = 10;
    private static final int SLOT_MAX = 11;
    private static final int SLOT_MAJORITY = 12;
    private static final int SLOT_KEEP = 14;
    private static final int SLOT_RUNOFF = 16;
    private static final int SLOT_CURRENT = 22;
    private static final int SLOT_BACK = 26;

    private final BelreVelPlugin plugin;
    /**
     * Used only for drawing; onClick works on a copy fetched again by this election's name.
     */
    private final Election election;
    private Inventory inventory;

    public RoundsSettingsMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, m.get("gui-rounds-title", "name", election.getName()));

        // Multi-round toggle.
        inventory.setItem(SLOT_MULTI, ItemBuilder.of(election.isMultiRoundEnabled() ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(m.get("gui-rounds-multi", "value", onOff(election.isMultiRoundEnabled(), m)))
                .lore(m.raw("gui-rounds-hint"))
                .build());

        // Maximum rounds.
        inventory.setItem(SLOT_MAX, ItemBuilder.of(Material.PAPER)
                .name(m.get("gui-rounds-max", "value", String.valueOf(election.getMaxRounds())))
                .lore(m.raw("gui-rounds-hint"))
                .build());

        // Required majority in percent.
        int majorityPercent = (int) Math.round(election.getRequiredMajority() * 100);
        // The stored majority is a fraction, shown rounded to a whole percent; e.g. 0.5 displays
        // as 50.
        inventory.setItem(SLOT_MAJORITY, ItemBuilder.of(Material.PAPER)
                .name(m.get("gui-rounds-majority", "value", String.valueOf(majorityPercent)))
                .lore(m.raw("gui-rounds-hint"))
                .build());

        // Keep candidates between rounds.
        inventory.setItem(SLOT_KEEP, ItemBuilder.of(election.isKeepCandidatesBetweenRounds() ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(m.get("gui-rounds-keep", "value", onOff(election.isKeepCandidatesBetweenRounds(), m)))
                .lore(m.raw("gui-rounds-hint"))
                .build());

        // Run-off toggle.
        inventory.setItem(SLOT_RUNOFF, ItemBuilder.of(election.isRunoffEnabled() ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(m.get("gui-rounds-runoff", "value", onOff(election.isRunoffEnabled(), m)))
                .lore(m.raw("gui-rounds-hint"))
                .build());

        // Current round (informational).
        inventory.setItem(SLOT_CURRENT, ItemBuilder.of(Material.CLOCK)
                .name(m.get("gui-rounds-current", "value", String.valueOf(election.getCurrentRound())))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW).name(m.raw("gui-rounds-back")).build());
        player.openInventory(inventory);
    }

    /**
     * Turns a boolean into the localised on/off label used in the toggle names.
     */
    private String onOff(boolean value, MessageUtil m) {
        return value ? m.raw("gui-value-on") : m.raw("gui-value-off");
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Players without the permission can see the menu, but their clicks are ignored without
        // any message.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        MessageUtil m = plugin.getMessageUtil();
        ClickType click = event.getClick();
        // Right and shift-right clicks give -1, and every other click type, including middle and
        // shift-left, gives +1; the toggles ignore delta.
        int delta = click.isRightClick() ? -1 : 1;

        // Looked up by name, so changes go to the manager's current object rather than the one
        // this menu was drawn from.
        Election e = plugin.getElectionManager().getElection(election.getName());
        if (e == null) {
            m.send(player, "election-not-found", "name", election.getName());
            return;
        }

        switch (slot) {
            case SLOT_MULTI:
                plugin.getElectionManager().setMultiRoundEnabled(e, !e.isMultiRoundEnabled());
                break;
            case SLOT_MAX: {
                // Steps by one within 1..10; e.g. a left click at 10 stays at 10, and a right
                // click at 1 stays at 1.
                int value = Math.max(1, Math.min(10, e.getMaxRounds() + delta));
                plugin.getElectionManager().setMaxRounds(e, value);
                break;
            }
            case SLOT_MAJORITY: {
                // Converts the fraction to a whole percent, steps it by 5 and clamps it to 1..100
                // before storing it as a fraction again; e.g. 0.5 left-clicked becomes 55 and then
                // 0.55, while 5 right-clicked becomes 0, clamped to 1 (0.01).
                int percent = (int) Math.round(e.getRequiredMajority() * 100);
                percent = Math.max(1, Math.min(100, percent + delta * 5));
                plugin.getElectionManager().setRequiredMajority(e, percent / 100.0);
                break;
            }
            case SLOT_KEEP:
                plugin.getElectionManager().setKeepCandidates(e, !e.isKeepCandidatesBetweenRounds());
                break;
            case SLOT_RUNOFF:
                plugin.getElectionManager().setRunoffEnabled(e, !e.isRunoffEnabled());
                break;
            // Back returns before the refresh below, so this menu is not opened again.
            case SLOT_BACK:
                new AdvancedElectionMenu(plugin, e).open(player);
                return;
            // Clicks on the current-round clock or on empty slots change nothing and also skip the
            // refresh.
            default:
                return;
        }
        // Re-open to refresh the displayed values.
        new RoundsSettingsMenu(plugin, plugin.getElectionManager().getElection(e.getName())).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
