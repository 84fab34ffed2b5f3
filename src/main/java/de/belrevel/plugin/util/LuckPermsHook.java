/*
 * Wraps the optional LuckPerms API so the plugin can add or remove a player's group inheritance
 * without requiring LuckPerms. setup() must run first: it gets the API from Bukkit's services
 * manager and stores it in luckPerms. isAvailable and both group methods check that field for
 * null. Group changes are handed to the user manager's modifyUser and the methods return at once,
 * with failures only logged.
 */
package de.belrevel.plugin.util;

import de.belrevel.plugin.BelreVelPlugin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Kapselt die optionale Integration mit LuckPerms. Ohne LuckPerms werden
 * keine Gruppen vergeben.
 */
public class LuckPermsHook {

    private final BelreVelPlugin plugin;
    /**
     * Stays null until setup finds a registered provider; it is null if LuckPerms is absent or
     * registration fails.
     */
    private LuckPerms luckPerms;

    public LuckPermsHook(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Versucht LuckPerms zu laden. Gibt {@code true} zurueck wenn die Integration aktiv ist.
     */
    public boolean setup() {
        // Returns false without asking the services manager when no plugin named LuckPerms is
        // loaded.
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            return false;
        }
        try {
            RegisteredServiceProvider<LuckPerms> provider =
                    plugin.getServer().getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                luckPerms = provider.getProvider();
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "LuckPerms konnte nicht geladen werden.", t);
            return false;
        }
        // A null provider leaves luckPerms null, so setup returns false here without logging a
        // warning.
        return luckPerms != null;
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * Fuegt einem Spieler eine LuckPerms-Gruppe hinzu (asynchron).
     *
     * @param uuid      Spieler-UUID
     * @param groupName Gruppenname
     */
    public void addGroup(UUID uuid, String groupName) {
        // A call before a successful setup, or with a null or blank group name, is silently
        // ignored.
        if (luckPerms == null || groupName == null || groupName.isBlank()) return;
        try {
            CompletableFuture<Void> future = luckPerms.getUserManager().modifyUser(uuid,
                    user -> user.data().add(InheritanceNode.builder(groupName).build()));
            // The future is not returned, so callers cannot wait for the change; asynchronous
            // failures are only logged.
            future.exceptionally(ex -> {
                plugin.getLogger().log(Level.WARNING, "Konnte Gruppe '" + groupName + "' nicht setzen.", ex);
                return null;
            });
        } catch (Throwable t) {
            // This catches errors thrown while submitting the change, as opposed to failures of
            // the asynchronous change itself.
            plugin.getLogger().log(Level.WARNING, "Fehler beim Setzen der LuckPerms-Gruppe.", t);
        }
    }

    /**
     * Entfernt einem Spieler eine LuckPerms-Gruppe (asynchron).
     *
     * @param uuid      Spieler-UUID
     * @param groupName Gruppenname
     */
    public void removeGroup(UUID uuid, String groupName) {
        // Same guards as addGroup; only the node operation differs.
        if (luckPerms == null || groupName == null || groupName.isBlank()) return;
        try {
            CompletableFuture<Void> future = luckPerms.getUserManager().modifyUser(uuid,
                    user -> user.data().remove(InheritanceNode.builder(groupName).build()));
            future.exceptionally(ex -> {
                plugin.getLogger().log(Level.WARNING, "Konnte Gruppe '" + groupName + "' nicht entfernen.", ex);
                return null;
            });
        } catch (Throwable t) {
            plugin.getLogger().log(Level.WARNING, "Fehler beim Entfernen der LuckPerms-Gruppe.", t);
        }
    }
}
