/*
 * Lets admins edit an office's name, term length and permission group, each button showing the
 * current value taken from the Office given to the constructor. Name and group are handed to chat
 * input in the GUI listener with the office id. The term button opens TermsMenu, and back returns
 * to OfficesMenu. Every click needs the admin permission and reloads the office by id first; if it
 * was deleted, OfficesMenu opens instead.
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
 * Bearbeiten-Menü für ein bestehendes Amt. Bietet Felder für Name, Amtszeit
 * und Permission-Group, ruft dafür Sub-Menüs bzw. Chat-Eingaben auf.
 */
public class OfficeEditMenu implements GUIHolder {

    private static final int SLOT_NAME = 10;
    private static final int SLOT_TERM = 12;
    private static final int SLOT_GROUP = 14;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    /**
     * Used only to draw the current values. Clicks act on an office reloaded by this object's id.
     */
    private final Office office;
    private Inventory inventory;

    public OfficeEditMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                messages.get("gui-office-edit-title", "name", office.getName()));

        inventory.setItem(SLOT_NAME, ItemBuilder.of(Material.NAME_TAG)
                .name(messages.raw("gui-office-edit-name"))
                .lore(messages.get("gui-office-edit-name-current", "name", office.getName()))
                .build());

        // Example: a 7-day term of 604,800,000 ms is shown as "7d 0h 0m".
        String termValue = office.isUnlimitedTerm() ? messages.raw("gui-terms-unlimited")
                : GovernmentMenu.formatDuration(office.getTermDurationMillis());
        inventory.setItem(SLOT_TERM, ItemBuilder.of(Material.CLOCK)
                .name(messages.raw("gui-office-edit-term"))
                .lore(messages.get("gui-office-edit-term-current", "value", termValue))
                .build());

        // An empty or whitespace-only group shows the "none" text instead of a blank value.
        String group = office.getPermissionGroup().isBlank()
                ? messages.raw("gui-office-edit-group-none")
                : office.getPermissionGroup();
        inventory.setItem(SLOT_GROUP, ItemBuilder.of(Material.COMMAND_BLOCK)
                .name(messages.raw("gui-office-edit-group"))
                .lore(messages.get("gui-office-edit-group-current", "group", group))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-office-edit-back")).build());
        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Every slot, including back, requires the admin permission.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        // Reloaded so the id and the Office handed on match the manager's current state.
        Office fresh = plugin.getGovernmentManager().getOffice(office.getId());
        if (fresh == null) {
            new OfficesMenu(plugin).open(player);
            return;
        }
        switch (slot) {
            // Only the id is passed. The listener applies the new name once the player enters it
            // in chat.
            case SLOT_NAME -> plugin.getGuiListener().startOfficeRename(player, fresh.getId());
            // TermsMenu receives the reloaded office, not the snapshot held by this menu.
            case SLOT_TERM -> new TermsMenu(plugin, fresh).open(player);
            case SLOT_GROUP -> plugin.getGuiListener().startOfficeGroup(player, fresh.getId());
            case SLOT_BACK -> new OfficesMenu(plugin).open(player);
            default -> { /* ignore */ }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
