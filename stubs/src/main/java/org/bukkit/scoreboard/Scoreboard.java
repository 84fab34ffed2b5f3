// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit.scoreboard;

public interface Scoreboard {
    @Deprecated
    Objective registerNewObjective(String name, String criteria, String displayName);

    Objective getObjective(DisplaySlot slot);
}
