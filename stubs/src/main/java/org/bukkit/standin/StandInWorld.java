// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import org.bukkit.*;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;

/** Die eine Welt: Geräusche hören alle Online-Spieler, gespawnt werden nur Feuerwerke. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored here, while Bukkit lets only players within range
        // of the location hear the sound, with volume setting that range.
        server.getOnlinePlayers().forEach(p -> ((StandInPlayer) p).hear(sound.name()));
        server.print("[Sound] " + sound + " @ " + location);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        if (clazz != Firework.class) {
            throw new IllegalArgumentException("Stand-in world cannot spawn " + clazz.getSimpleName());
        }
        return clazz.cast(new Rocket(location));
    }

    private final class Rocket implements Firework {
        private final Location location;
        private StandInMeta.Firework meta = new StandInMeta.Firework();

        Rocket(Location location) {
            this.location = location;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta fireworkMeta) {
            meta = (StandInMeta.Firework) fireworkMeta.clone();
            server.firework(location + ": " + meta.getEffects() + " power " + meta.getPower());
        }
    }
}
