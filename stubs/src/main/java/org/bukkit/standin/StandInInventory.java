// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/** Ein Inventar aus {@code createInventory}: Besitzer, Größe, Titel und Items. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** Offene Ansicht: oben das Menü, unten das eigene Inventar des Spielers. */
    public record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer)
            implements InventoryView {
    }
}
