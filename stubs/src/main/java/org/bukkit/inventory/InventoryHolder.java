// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
