package de.belrevel.plugin.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder interface so we can detect our own GUIs.
 */
public interface GUIHolder extends InventoryHolder {

    /**
     * Receives clicks on an inventory this holder created; each menu dispatches by slot.
     */
    void onClick(Player player, InventoryClickEvent event);
}
