// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR
}
