// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit;

import java.util.Locale;

/** Nur die Materialien, die das Plugin erreicht; eine sortierte Liste, ein Name je Zeile. */
public enum Material {
    ANVIL,
    ARROW,
    BARRIER,
    BELL,
    BLACK_BANNER,
    BLUE_BANNER,
    BOOK,
    BROWN_BANNER,
    CHAINMAIL_HELMET,
    CLOCK,
    COMMAND_BLOCK,
    COMPARATOR,
    CYAN_BANNER,
    EMERALD,
    EMERALD_BLOCK,
    ENDER_PEARL,
    FILLED_MAP,
    GOLDEN_HELMET,
    GOLD_INGOT,
    GRAY_BANNER,
    GRAY_DYE,
    GREEN_BANNER,
    IRON_HELMET,
    LEATHER_HELMET,
    LIGHT_BLUE_BANNER,
    LIGHT_GRAY_BANNER,
    LIME_BANNER,
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    MAGENTA_BANNER,
    MAP,
    NAME_TAG,
    OAK_SIGN,
    ORANGE_BANNER,
    ORANGE_DYE,
    ORANGE_STAINED_GLASS_PANE,
    PAPER,
    PINK_BANNER,
    PLAYER_HEAD,
    PURPLE_BANNER,
    RED_BANNER,
    RED_DYE,
    RED_STAINED_GLASS_PANE,
    SHIELD,
    TNT,
    WHITE_BANNER,
    WHITE_WOOL,
    WRITABLE_BOOK,
    WRITTEN_BOOK,
    YELLOW_BANNER,
    YELLOW_STAINED_GLASS_PANE,
    ;

    /** Wie Bukkit: Groß-/Kleinschreibung egal, Präfix {@code minecraft:} erlaubt, {@code null} wenn unbekannt. */
    public static Material matchMaterial(String name) {
        String filtered = name;
        if (filtered.toLowerCase(Locale.ENGLISH).startsWith("minecraft:")) {
            filtered = filtered.substring("minecraft:".length());
        }
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) {
            if (m.name().equals(filtered)) {
                return m;
            }
        }
        return null;
    }
}
