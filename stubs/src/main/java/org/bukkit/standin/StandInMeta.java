// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.*;
import org.bukkit.inventory.meta.*;

/** Item-Metadaten: Name und Lore; Köpfe merken den Besitzer, Feuerwerk seine Effekte. */
public class StandInMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    public static ItemMeta forType(Material type) {
        // Only PLAYER_HEAD gets its own meta type here. A firework rocket gets a plain
        // StandInMeta, whereas in Bukkit its meta is a FireworkMeta.
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInMeta();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.lore = getLore();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Skull extends StandInMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public OfflinePlayer getOwningPlayer() {
            return owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }

    public static class Firework extends StandInMeta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        @Override
        public List<FireworkEffect> getEffects() {
            return new ArrayList<>(effects);
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            // Any int is stored here, whereas Bukkit rejects a negative power with
            // IllegalArgumentException.
            this.power = power;
        }

        @Override
        public Firework clone() {
            Firework copy = (Firework) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }
}
