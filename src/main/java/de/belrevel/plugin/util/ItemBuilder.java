/*
 * Builds GUI items in a chain of calls: the constructor creates the stack and reads its meta once,
 * name, lore and skullOwner change that one meta, and build writes it back and returns the same
 * ItemStack.
 */
package de.belrevel.plugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Kleiner Builder fuer GUI-Items. Name und Lore duerfen {@code &}-Farbcodes enthalten.
 */
public class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        // Bukkit returns null meta for AIR, so each method checks meta and such a material yields
        // a plain stack.
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material);
    }

    public ItemBuilder name(String name) {
        if (meta != null) meta.setDisplayName(color(name));
        return this;
    }

    public ItemBuilder lore(String... lines) {
        return lore(Arrays.asList(lines));
    }

    public ItemBuilder lore(List<String> lines) {
        if (meta == null) return this;
        List<String> colored = new ArrayList<>();
        for (String line : lines) colored.add(color(line));
        // Replaces any earlier lore: lore("a") followed by lore("b") leaves only "b".
        meta.setLore(colored);
        return this;
    }

    /** Setzt den Kopf-Besitzer (nur bei PLAYER_HEAD wirksam). */
    public ItemBuilder skullOwner(OfflinePlayer owner) {
        // For any material whose meta is not a SkullMeta this does nothing.
        if (meta instanceof SkullMeta skull) skull.setOwningPlayer(owner);
        return this;
    }

    public ItemStack build() {
        // Returns the same instance on every call, so changes made after build also show up in the
        // stack that was already returned.
        if (meta != null) item.setItemMeta(meta);
        return item;
    }

    private static String color(String text) {
        // A null text becomes an empty string, and &-codes become Minecraft colour codes.
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }
}
