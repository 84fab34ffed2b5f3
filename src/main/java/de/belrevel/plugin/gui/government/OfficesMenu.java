/*
 * Admin overview of all offices in a 54-slot chest. Each item shows the holder, the term and the
 * permission group. A plain click opens the office editor, a shift-click deletes the office and
 * redraws the list, the back button goes to the government menu, and the create button opens the
 * office templates. Each click re-fetches the office by the id stored at open time before acting,
 * so edits and deletions work on current data.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Admin-Verwaltung der Ämter. Klick auf ein Amt öffnet das Bearbeiten-Menü,
 * Shift-Klick löscht es; über den Anlegen-Button geht es zu den Vorlagen.
 */
public class OfficesMenu implements GUIHolder {

    /**
     * Back and create share the bottom row with slots 45 to 53, beyond the office listing area.
     */
    private static final int SLOT_BACK = 49;
    private static final int SLOT_CREATE = 51;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Slot-to-office-id mapping written by open and read by onClick; empty and control slots have
     * no entry.
     */
    private final Map<Integer, Integer> slotToOfficeId = new HashMap<>();

    public OfficesMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        List<Office> offices = plugin.getGovernmentManager().getAllOffices();
        // The title counts all offices, including any beyond the 45 that can be displayed.
        inventory = Bukkit.createInventory(this, 54,
                messages.get("gui-offices-title", "count", String.valueOf(offices.size())));
        // Reset on every open so that slots emptied by a deletion stop resolving to an office.
        slotToOfficeId.clear();

        int slot = 0;
        for (Office office : offices) {
            // At most 45 offices are shown; the rest stay reachable only by other means.
            if (slot >= 45) break;
            inventory.setItem(slot, buildOfficeItem(office, messages));
            slotToOfficeId.put(slot, office.getId());
            slot++;
        }

        if (offices.isEmpty()) {
            // Placeholder in the middle slot 22, which is free whenever the list is empty.
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-gov-empty-title"))
                    .lore(messages.getLoreLines("gui-gov-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-office-back")).build());
        inventory.setItem(SLOT_CREATE, ItemBuilder.of(Material.EMERALD_BLOCK)
                .name(messages.raw("gui-offices-create"))
                .lore(messages.getLoreLines("gui-offices-create-lore")).build());

        player.openInventory(inventory);
    }

    /**
     * Lore order: holder, term, permission group, a blank spacer, then the configured instruction
     * lines.
     */
    private ItemStack buildOfficeItem(Office office, MessageUtil messages) {
        List<String> lore = new ArrayList<>();
        String holder = office.isVacant() ? messages.raw("gui-gov-office-vacant") : office.getHolderName();
        lore.add(messages.get("gui-gov-office-holder", "holder", holder));
        // Unlimited terms get a fixed label, and finite ones are formatted from their millisecond
        // duration.
        String term = office.isUnlimitedTerm() ? messages.raw("gui-terms-unlimited")
                : GovernmentMenu.formatDuration(office.getTermDurationMillis());
        lore.add(messages.get("gui-offices-term", "value", term));
        // An empty or whitespace-only group shows the "none" text; isBlank needs a non-null group
        // string here.
        String group = office.getPermissionGroup().isBlank()
                ? messages.raw("gui-office-edit-group-none") : office.getPermissionGroup();
        lore.add(messages.get("gui-offices-group", "group", group));
        lore.add("");
        // The configured instruction lines are appended after the spacer in their given order.
        Collections.addAll(lore, messages.getLoreLines("gui-offices-item-lore"));
        return ItemBuilder.of(GovernmentMenu.parseMaterial(office.getIcon()))
                .name("&e" + office.getName())
                .lore(lore)
                .build();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Non-admins are ignored silently, even if they somehow have the menu open.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        if (slot == SLOT_BACK) {
            new GovernmentMenu(plugin).open(player);
            return;
        }
        if (slot == SLOT_CREATE) {
            new OfficeCreateMenu(plugin).open(player);
            return;
        }

        // Null for empty slots, the placeholder and anything outside the listing.
        Integer officeId = slotToOfficeId.get(slot);
        if (officeId == null) return;
        // Aktuellen Stand neu laden; inzwischen gelöschte Ämter führen zur frischen Liste.
        Office fresh = plugin.getGovernmentManager().getOffice(officeId);
        // The office vanished since the menu was drawn, so the list is rebuilt instead of acting
        // on a stale id.
        if (fresh == null) {
            open(player);
            return;
        }

        // Shift-click deletes right away without a confirmation step; the list is reopened after
        // success or failure so it matches the stored state.
        if (event.getClick().isShiftClick()) {
            if (plugin.getGovernmentManager().deleteOffice(fresh)) {
                messages.send(player, "gui-offices-deleted", "name", fresh.getName());
            } else {
                messages.send(player, "generic-error");
            }
            open(player);
            return;
        }
        // The editor receives the freshly loaded office, not the one captured when the list was
        // drawn.
        new OfficeEditMenu(plugin, fresh).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
