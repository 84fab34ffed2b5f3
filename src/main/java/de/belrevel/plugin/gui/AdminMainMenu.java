/*
 * Shows the two-button admin entry screen in a 27-slot inventory and routes a click to either the
 * election list or the global player directory, each time opening a freshly built menu.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Hauptmenue fuer Administratoren. Verzweigt in die Liste aller Wahlen und in
 * das globale Spielerverzeichnis.
 */
public class AdminMainMenu implements GUIHolder {

    /**
     * Slots 11 and 15 sit in the middle row of the three-row inventory. onClick matches the
     * clicked slot against these same constants, so moving a button only means changing its
     * constant.
     */
    private static final int SLOT_ELECTIONS = 11;
    private static final int SLOT_PLAYERS = 15;

    private final BelreVelPlugin plugin;
    private Inventory inventory;

    public AdminMainMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, messages.raw("gui-main-title"));

        inventory.setItem(SLOT_ELECTIONS, ItemBuilder.of(Material.PAPER)
                .name(messages.raw("gui-main-elections-name"))
                .lore(messages.getLoreLines("gui-main-elections-lore"))
                .build());

        inventory.setItem(SLOT_PLAYERS, ItemBuilder.of(Material.PLAYER_HEAD)
                .name(messages.raw("gui-main-players-name"))
                .lore(messages.getLoreLines("gui-main-players-lore"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        switch (event.getSlot()) {
            case SLOT_ELECTIONS -> new ElectionsMenu(plugin).open(player);
            case SLOT_PLAYERS -> new GlobalPlayerMenu(plugin).open(player);
            // Every other slot, including empty ones, is ignored and the menu stays open.
            default -> { /* nichts */ }
        }
    }

    public Inventory getInventory() {
        return inventory;
    }
}
