// Stand-in-Server für BelreVel (stubs/): kein Teil der Bukkit-API.
package org.bukkit.standin;

import java.util.*;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Die Konsole: hat jede Berechtigung und merkt sich ihre Nachrichten wie ein Spieler. */
public class StandInConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n")) {
            String text = ChatColor.stripColor(line);
            messages.add(text);
            server.print("[CONSOLE] " + text);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** Alle empfangenen Nachrichten ohne Farbcodes, in Reihenfolge. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    public void clearMessages() {
        messages.clear();
    }
}
