package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.model.Election;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInInventory;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gemeinsame Grundlage der Tests: startet das Plugin im Server-Stand-in (onEnable wie auf einem
 * echten Server) und bedient es wie ein Spieler über Befehle, Chat, Klicks und Ticks.
 */
public abstract class PluginTestBase {

    /**
     * A new directory for each test; restart() reuses it, so the config and database carry over a
     * restart.
     */
    @TempDir
    protected File root;
    protected StandInServer server;
    protected BelreVelPlugin plugin;

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
        // Any error the server logged fails the test, even when every assertion passed.
        assertTrue(server.errors().isEmpty(), () -> "Fehler im Server: " + server.errors());
    }

    /** Startet den Server (erneut) im selben Ordner. */
    protected void start() {
        // Runs onEnable each time, as a real server would on startup.
        server = StandInServer.start(root, BelreVelPlugin.class);
        plugin = (BelreVelPlugin) server.plugin();
    }

    protected void restart() {
        server.stop();
        start();
    }

    protected StandInPlayer admin(String name) {
        StandInPlayer p = server.join(name);
        // Op status makes /wahl open the admin menu; a player who only joined gets the player hub
        // instead.
        server.op(name);
        return p;
    }

    protected void cmd(CommandSender sender, String line) {
        server.command(sender, line);
    }

    protected void chat(StandInPlayer p, String text) {
        server.chat(p, text);
    }

    protected void click(StandInPlayer p, int slot) {
        server.click(p, slot);
    }

    protected void click(StandInPlayer p, int slot, ClickType type) {
        server.click(p, slot, type);
    }

    /** Text eines Schlüssels in der aktuellen Sprache, ohne Farbcodes. */
    protected String msg(String key, String... kv) {
        // Colour codes are stripped, so tests compare plain text and colour changes in messages
        // don't break them.
        return ChatColor.stripColor(plugin.getMessageUtil().get(key, kv));
    }

    /** Prüft, dass der Empfänger eine Nachricht mit diesem Text (Schlüssel und Platzhalter) erhielt. */
    protected void assertReceived(CommandSender who, String key, String... kv) {
        String expected = msg(key, kv);
        // Any sender other than a StandInPlayer, the console included, is checked against the
        // console's messages.
        java.util.List<String> got = who instanceof StandInPlayer p ? p.messages()
                : server.console().messages();
        // A substring match, so the received line may hold more than the key's text.
        assertTrue(got.stream().anyMatch(m -> m.contains(expected)),
                () -> "Erwartet: " + expected + "\nErhalten: " + got);
    }

    protected String title(StandInPlayer p) {
        // Throws if the player has no menu open.
        return ChatColor.stripColor(((StandInInventory) p.openInventory()).getTitle());
    }

    protected void assertTitle(StandInPlayer p, String key, String... kv) {
        assertEquals(msg(key, kv), title(p));
    }

    protected ItemStack item(StandInPlayer p, int slot) {
        return p.openInventory().getItem(slot);
    }

    /** Anzeigename des Gegenstands im offenen Menü, ohne Farbcodes (null bei leerem Slot). */
    protected String itemName(StandInPlayer p, int slot) {
        ItemStack item = item(p, slot);
        // Assumes every non-empty slot carries item meta with a display name.
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    /** Das offene Menü als Text (Titel, Slots mit Name und Lore). */
    protected String menu(StandInPlayer p) {
        return String.join("\n", server.describe(p));
    }

    protected Election election(String name) {
        return plugin.getElectionManager().getElection(name);
    }

    /** Datum und Uhrzeit im Format von {@code /wahl erstellen}, relativ zu jetzt. */
    protected static String at(long offsetMillis) {
        // Minute precision drops the seconds: at 12:00:30, at(-60_000) gives 11:59, so the parsed
        // time can be up to 59 s earlier than the offset.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /** Legt per Konsole eine Wahl an, die nach {@code startOffset} beginnt und nach {@code endOffset} endet. */
    protected Election createElection(String name, long startOffset, long endOffset) {
        // Fetched by name afterwards because the command returns nothing.
        cmd(server.console(), "/wahl erstellen " + name + " " + at(startOffset) + " " + at(endOffset));
        return election(name);
    }
}
