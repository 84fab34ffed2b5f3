// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T extends Entity> T spawn(Location location, Class<T> clazz);
}
