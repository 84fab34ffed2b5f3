/*
 * Lets an admin choose an office's term length from seven fixed options placed side by side in a
 * 27-slot chest. The options go from unlimited up to 90 days, with a back button below them. A
 * click stores the chosen duration through the government manager and returns to the office
 * editor. Every click first reloads the office by id, and falls back to the office list if it no
 * longer exists.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Auswahl der Amtszeit eines Amts: unbegrenzt oder eine feste Dauer.
 * Nach der Auswahl geht es zurück ins Bearbeiten-Menü.
 */
public class TermsMenu implements GUIHolder {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /** Erster Auswahl-Slot; die Optionen liegen nebeneinander in Slot 10–16. */
    private static final int SLOT_FIRST = 10;
    /** Wählbare Amtszeiten in Millisekunden; 0 = unbegrenzt. */
    private static final long[] DURATIONS = {0L, DAY, 3 * DAY, 7 * DAY, 14 * DAY, 30 * DAY, 90 * DAY};
    /**
     * Middle of the bottom row, directly under the option slots 10 to 16.
     */
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Office office;
    private Inventory inventory;

    public TermsMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                messages.get("gui-terms-title", "name", office.getName()));

        // Index i is drawn at slot 10 + i, so the seven durations fill slots 10 to 16.
        for (int i = 0; i < DURATIONS.length; i++) {
            long duration = DURATIONS[i];
            // Jede Dauer <= 0 gilt als unbegrenzt (siehe Office#isUnlimitedTerm).
            boolean current = duration == 0 ? office.isUnlimitedTerm()
                    : office.getTermDurationMillis() == duration;
            // The current choice turns lime; otherwise unlimited shows as paper and finite
            // durations as a clock. An office with a seven-day term, for example, lights up slot
            // 13.
            Material icon = current ? Material.LIME_DYE : duration == 0 ? Material.PAPER : Material.CLOCK;
            inventory.setItem(SLOT_FIRST + i, ItemBuilder.of(icon)
                    .name(messages.get("gui-terms-option", "value", label(duration, messages)))
                    .lore(messages.raw(current ? "gui-terms-current" : "gui-terms-click"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-terms-back")).build());
        player.openInventory(inventory);
    }

    /**
     * Zero or negative durations read as unlimited; positive ones use the shared duration
     * formatter.
     */
    private static String label(long duration, MessageUtil messages) {
        return duration <= 0 ? messages.raw("gui-terms-unlimited") : GovernmentMenu.formatDuration(duration);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();
        // Reloaded before any slot is handled, including back, so a deleted office sends the
        // player to the office list.
        Office fresh = plugin.getGovernmentManager().getOffice(office.getId());
        if (fresh == null) {
            new OfficesMenu(plugin).open(player);
            return;
        }

        if (slot == SLOT_BACK) {
            new OfficeEditMenu(plugin, fresh).open(player);
            return;
        }
        // For example slot 12 gives index 2, which is 3 days or 259,200,000 ms; slots below 10 or
        // above 16 fall outside the array and are ignored.
        int index = slot - SLOT_FIRST;
        if (index < 0 || index >= DURATIONS.length) return;

        long duration = DURATIONS[index];
        // The unlimited option stores 0, which the label and the current-choice check both treat
        // as unlimited.
        plugin.getGovernmentManager().setTermDuration(fresh, duration);
        messages.send(player, "gui-terms-set", "name", fresh.getName(), "value", label(duration, messages));
        new OfficeEditMenu(plugin, fresh).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
