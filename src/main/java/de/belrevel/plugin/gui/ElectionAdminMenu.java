/*
 * Hub for one election in a 27-slot inventory, linking to the edit menu, participant management,
 * the result list and deletion. Each click first reloads the election by name from the election
 * manager and passes only that current copy on to the next menu. If the election is missing, the
 * player gets a message and is sent back to the election list.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Detail-Verwaltungsmenue einer einzelnen Wahl. Bietet Zugriff auf das
 * Bearbeiten-Menue, die Teilnehmer-Verwaltung, die Ergebnisliste und das Loeschen.
 */
public class ElectionAdminMenu implements GUIHolder {

    private static final int SLOT_EDIT = 10;
    private static final int SLOT_PARTICIPANTS = 12;
    private static final int SLOT_RESULTS = 14;
    private static final int SLOT_DELETE = 16;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    public ElectionAdminMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, messages.get("gui-admin-title", "name", election.getName()));

        inventory.setItem(SLOT_EDIT, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(messages.raw("gui-admin-edit-name"))
                .lore(messages.getLoreLines("gui-admin-edit-lore"))
                .build());

        inventory.setItem(SLOT_PARTICIPANTS, ItemBuilder.of(Material.PLAYER_HEAD)
                .name(messages.raw("gui-admin-participants-name"))
                .lore(messages.getLoreLines("gui-admin-participants-lore"))
                .build());

        inventory.setItem(SLOT_RESULTS, ItemBuilder.of(Material.BOOK)
                .name(messages.raw("gui-admin-results-name"))
                .lore(messages.getLoreLines("gui-admin-results-lore"))
                .build());

        inventory.setItem(SLOT_DELETE, ItemBuilder.of(Material.BARRIER)
                .name(messages.raw("gui-admin-delete-name"))
                .lore(messages.raw("gui-admin-delete-lore"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-admin-back-name"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // Reloading here also catches an election that was deleted since this menu was opened.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            new ElectionsMenu(plugin).open(player);
            return;
        }

        switch (slot) {
            case SLOT_BACK -> new ElectionsMenu(plugin).open(player);
            case SLOT_EDIT -> new EditElectionMenu(plugin, fresh).open(player);
            case SLOT_PARTICIPANTS -> new PlayerManagementMenu(plugin, fresh).open(player);
            // PlayerListMenu gets a callback that, given a player, rebuilds this hub for the same
            // election; it serves as the way back from the result list.
            case SLOT_RESULTS -> new PlayerListMenu(plugin, fresh,
                    p -> new ElectionAdminMenu(plugin, fresh).open(p)).open(player);
            case SLOT_DELETE -> {
                // One click deletes. The success message appears only when deleteElection returns
                // true, and the election list is reopened in either case.
                if (plugin.getElectionManager().deleteElection(fresh)) {
                    messages.send(player, "election-deleted", "name", fresh.getName());
                }
                new ElectionsMenu(plugin).open(player);
            }
            // Clicks on any other slot are ignored.
            default -> { /* keine Aktion */ }
        }
    }

    public Inventory getInventory() {
        return inventory;
    }
}
