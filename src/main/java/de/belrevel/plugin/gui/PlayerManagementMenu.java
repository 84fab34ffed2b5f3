/*
 * Shows a three-row menu for one election with add, list and remove buttons in the middle row and
 * a back arrow below. open() sets the look of add and remove from the status of the election it
 * was given: coloured dyes while PENDING, gray ones otherwise. onClick does not rely on that look;
 * it re-fetches the election by name and re-checks PENDING before opening AddPlayerMenu or
 * RemovePlayerMenu, and passes the fresh object to every follow-up menu.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Per-election player management entry menu. Shows three large options:
 *   <ul>
 *     <li>Add player</li>
 *     <li>Show players (read-only list)</li>
 *     <li>Remove player</li>
 *   </ul>
 *
 * The Add/Remove options are only enabled while the election is in
 * {@link ElectionStatus#PENDING}.
 */
public class PlayerManagementMenu implements GUIHolder {

    /**
     * Slots 11, 13 and 15 are columns three, five and seven of the middle row; 22 is the centre of
     * the bottom row of the 27-slot view.
     */
    private static final int SLOT_ADD = 11;
    private static final int SLOT_LIST = 13;
    private static final int SLOT_REMOVE = 15;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    public PlayerManagementMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        // Only affects icons and lore; whether editing is allowed is decided again on click.
        boolean editable = election.getStatus() == ElectionStatus.PENDING;

        this.inventory = Bukkit.createInventory(this, 27,
                m.get("gui-playermgmt-title", "name", election.getName()));

        inventory.setItem(SLOT_ADD, ItemBuilder.of(editable ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(m.raw("gui-playermgmt-add-name"))
                .lore(editable
                        ? m.getLoreLines("gui-playermgmt-add-lore-enabled")
                        : m.getLoreLines("gui-playermgmt-add-lore-disabled"))
                .build());
        inventory.setItem(SLOT_LIST, ItemBuilder.of(Material.BOOK)
                .name(m.raw("gui-playermgmt-list-name"))
                .lore(m.getLoreLines("gui-playermgmt-list-lore"))
                .build());
        inventory.setItem(SLOT_REMOVE, ItemBuilder.of(editable ? Material.RED_DYE : Material.GRAY_DYE)
                .name(m.raw("gui-playermgmt-remove-name"))
                .lore(editable
                        ? m.getLoreLines("gui-playermgmt-remove-lore-enabled")
                        : m.getLoreLines("gui-playermgmt-remove-lore-disabled"))
                .build());
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(m.raw("gui-playermgmt-back-name")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        // Looked up before the slot is checked, so any click, even on an empty slot, sends the
        // not-found message and returns to AdminMainMenu once the election is gone.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            plugin.getMessageUtil().send(player, "election-not-found", "name", election.getName());
            new AdminMainMenu(plugin).open(player);
            return;
        }
        switch (e.getSlot()) {
            case SLOT_ADD -> {
                // A gray button is a silent no-op: no message, and the menu stays open.
                if (fresh.getStatus() != ElectionStatus.PENDING)
                    return;
                new AddPlayerMenu(plugin, fresh).open(player);
            }
            // Listing works in any status; without a return action, PlayerListMenu routes admins
            // back to this menu.
            case SLOT_LIST -> new PlayerListMenu(plugin, fresh).open(player);
            case SLOT_REMOVE -> {
                if (fresh.getStatus() != ElectionStatus.PENDING)
                    return;
                new RemovePlayerMenu(plugin, fresh).open(player);
            }
            // Back leads to ElectionAdminMenu for the same election.
            case SLOT_BACK -> new ElectionAdminMenu(plugin, fresh).open(player);
            default -> {
                /* ignore */ }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
