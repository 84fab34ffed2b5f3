/*
 * Shows and edits the postal-vote settings of one election: two toggles, start and end times, and
 * a live count of postal votes. Every click looks the election up again by name and applies the
 * change through the election manager. It then opens a new PostalSettingsMenu built from a second
 * lookup, so the items show the stored values. Start and end are edited in a DateTimePicker whose
 * confirm and cancel callbacks each look the election up by name again before reopening this menu.
 * Times are epoch milliseconds shown in the server's default zone, and zero or less means unset.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.DateTimePicker;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Admin menu for scheduling postal voting on an election:
 * enable/disable, start/end date-time (via {@link DateTimePicker}),
 * changeable-vote setting and a postal vote counter.
 */
public class PostalSettingsMenu implements GUIHolder {

    /**
     * The four settings sit in the middle row; the counter and back sit in the bottom row,
     * mirroring the hub's layout.
     */
    private static final int SLOT_ENABLED = 10;
    private static final int SLOT_START = 12;
    private static final int SLOT_END = 14;
    private static final int SLOT_CHANGEABLE = 16;
    private static final int SLOT_COUNT = 22;
    private static final int SLOT_BACK = 26;

    /**
     * Shared across instances because DateTimeFormatter is immutable and thread-safe.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    public PostalSettingsMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                msg.get("gui-postal-admin-title", "name", election.getName()));

        // Lime dye marks the setting as on and gray dye marks it as off, so the state is visible
        // without reading the name.
        inventory.setItem(SLOT_ENABLED, ItemBuilder.of(election.isPostalEnabled()
                        ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-postal-enabled",
                        "value", onOff(election.isPostalEnabled(), msg)))
                .lore(msg.raw("gui-postal-hint"))
                .build());

        inventory.setItem(SLOT_START, ItemBuilder.of(Material.CLOCK)
                .name(msg.raw("gui-postal-start-name"))
                .lore(msg.get("gui-postal-start-value", "date", fmt(election.getPostalStart())),
                        msg.raw("gui-postal-hint"))
                .build());

        inventory.setItem(SLOT_END, ItemBuilder.of(Material.CLOCK)
                .name(msg.raw("gui-postal-end-name"))
                .lore(msg.get("gui-postal-end-value", "date", fmt(election.getPostalEnd())),
                        msg.raw("gui-postal-hint"))
                .build());

        inventory.setItem(SLOT_CHANGEABLE, ItemBuilder.of(election.isPostalChangeable()
                        ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-postal-changeable",
                        "value", onOff(election.isPostalChangeable(), msg)))
                .lore(msg.raw("gui-postal-hint"))
                .build());

        // The count is asked from the election manager each time the menu opens, so it is current
        // only as of that open.
        inventory.setItem(SLOT_COUNT, ItemBuilder.of(Material.PAPER)
                .name(msg.get("gui-postal-count",
                        "count", String.valueOf(plugin.getElectionManager().countPostalVotes(election))))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-postal-back")).build());

        player.openInventory(inventory);
    }

    private String onOff(boolean value, MessageUtil msg) {
        return value ? msg.raw("gui-value-on") : msg.raw("gui-value-off");
    }

    private String fmt(long millis) {
        // Zero or negative millis mean no time was set, and the item shows "-".
        if (millis <= 0) return "-";
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(FMT);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil msg = plugin.getMessageUtil();

        // Without the admin permission, every click does nothing, including back.
        if (!player.hasPermission("belrevel.admin")) return;
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            msg.send(player, "election-not-found", "name", election.getName());
            return;
        }

        switch (slot) {
            case SLOT_ENABLED -> {
                // The toggle stores the opposite of the fresh value, then reopens from another
                // lookup so the dye and label reflect what the manager saved.
                plugin.getElectionManager().setPostalEnabled(fresh, !fresh.isPostalEnabled());
                new PostalSettingsMenu(plugin, plugin.getElectionManager().getElection(fresh.getName())).open(player);
            }
            case SLOT_START -> openPicker(player, fresh, true);
            case SLOT_END -> openPicker(player, fresh, false);
            case SLOT_CHANGEABLE -> {
                plugin.getElectionManager().setPostalChangeable(fresh, !fresh.isPostalChangeable());
                new PostalSettingsMenu(plugin, plugin.getElectionManager().getElection(fresh.getName())).open(player);
            }
            // Back always builds a new hub around the fresh instance rather than using a callback.
            case SLOT_BACK -> new AdvancedElectionMenu(plugin, fresh).open(player);
            default -> { }
        }
    }

    private void openPicker(Player player, Election election, boolean isStart) {
        long base = isStart ? election.getPostalStart() : election.getPostalEnd();
        // With no stored time, the picker starts tomorrow at the current hour with the minutes set
        // to 0; seconds and nanoseconds are not cleared. A 14:37 click therefore starts at 14:00
        // the next day.
        LocalDateTime initial = base > 0
                ? LocalDateTime.ofInstant(Instant.ofEpochMilli(base), ZoneId.systemDefault())
                : LocalDateTime.now().plusDays(1).withMinute(0);

        String titleKey = isStart ? "gui-datetime-start-title" : "gui-datetime-end-title";
        // The picker receives a message key for its title, not a finished string.
        DateTimePicker picker = new DateTimePicker(plugin, titleKey, initial,
                millis -> {
                    // Confirm looks the election up by name again, since time passes while the
                    // picker is open; if it was removed meanwhile, nothing is saved or reopened.
                    Election fresh = plugin.getElectionManager().getElection(election.getName());
                    if (fresh != null) {
                        if (isStart) plugin.getElectionManager().setPostalStart(fresh, millis);
                        else plugin.getElectionManager().setPostalEnd(fresh, millis);
                        // The menu reopens from a lookup made after the write, so the new time is
                        // shown.
                        new PostalSettingsMenu(plugin, plugin.getElectionManager().getElection(fresh.getName())).open(player);
                    }
                },
                () -> {
                    // Cancel saves nothing and just reopens this menu for the election, if it
                    // still exists.
                    Election fresh = plugin.getElectionManager().getElection(election.getName());
                    if (fresh != null) new PostalSettingsMenu(plugin, fresh).open(player);
                });
        picker.open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
