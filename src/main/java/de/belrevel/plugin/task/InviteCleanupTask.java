package de.belrevel.plugin.task;

import de.belrevel.plugin.BelreVelPlugin;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodic task that cleans up expired party invites.
 */
public class InviteCleanupTask extends BukkitRunnable {

    private final BelreVelPlugin plugin;

    public InviteCleanupTask(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Scheduled by start(): first after 1200 ticks (one minute), then every 6000 ticks (five
     * minutes), on the main thread.
     */
    @Override
    public void run() {
        plugin.getPartyManager().cleanupExpiredInvites();
    }

    /**
     * Starts the cleanup task - runs every 5 minutes.
     */
    public void start() {
        // Run every 5 minutes (6000 ticks)
        this.runTaskTimer(plugin, 1200L, 6000L);
    }
}
