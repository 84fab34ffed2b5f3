// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.util.*;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.scoreboard.Scoreboard;

/** Ein Spieler des Stand-in-Servers; merkt sich Nachrichten, Aktionsleiste, Geräusche, Scoreboard und offenes Menü. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Location location;
    private final StandInInventory own;
    private final List<String> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toLegacyText(components));
            if (position == ChatMessageType.ACTION_BAR) {
                actionBar = text;
            } else {
                receive(text, true);
            }
        }
    };
    private String actionBar;
    private Scoreboard scoreboard;
    private InventoryView view;
    boolean online;
    boolean op;
    boolean playedBefore;

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
        this.own = new StandInInventory(null, 36, name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        receive(message, true);
    }

    void receive(String message, boolean print) {
        for (String line : String.valueOf(message).split("\n")) {
            String text = ChatColor.stripColor(line);
            messages.add(text);
            if (print) {
                server.print("[" + name + "] " + text);
            }
        }
    }

    void hear(String sound) {
        sounds.add(sound);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public Location getLocation() {
        // Returns the same Location object on every call, while Bukkit hands out a new copy each
        // time.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Opening fires no InventoryOpenEvent here and replaces any open view without an
        // InventoryCloseEvent, unlike Bukkit, which fires both.
        view = new StandInInventory.View(inventory, own, this);
        server.printMenu(this, inventory);
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new StandInInventory.View(own, own, this);
    }

    @Override
    public void closeInventory() {
        // Only forgets the view. Bukkit fires an InventoryCloseEvent on close.
        view = null;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getMainScoreboard();
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        // Null is accepted and makes getScoreboard fall back to the main scoreboard, whereas
        // Bukkit throws IllegalArgumentException.
        this.scoreboard = scoreboard;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    /** Alle empfangenen Nachrichten (auch Rundrufe und Chat) ohne Farbcodes, in Reihenfolge. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    public void clearMessages() {
        messages.clear();
    }

    /** Das offene Menü (oberes Inventar) oder {@code null}. */
    public Inventory openInventory() {
        return view == null ? null : view.getTopInventory();
    }

    /** Der zuletzt in der Aktionsleiste gezeigte Text (ohne Farbcodes) oder {@code null}. */
    public String actionBar() {
        return actionBar;
    }

    public List<String> sounds() {
        return Collections.unmodifiableList(sounds);
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
