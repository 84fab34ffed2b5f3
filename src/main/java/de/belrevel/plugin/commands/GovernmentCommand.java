/*
 * Opens the government menu for a player after three checks in order: the sender must be a player,
 * government.enabled in the config must not be false (a missing key counts as enabled), and the
 * player needs belrevel.government.use. Every path returns true, so each failure is answered with
 * a localized message instead of Bukkit's usage text.
 */
package de.belrevel.plugin.commands;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.government.GovernmentMenu;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Oeffnet das Regierungs-Hauptmenue per Befehl:
 *  - /regierung -> GovernmentMenu
 */
public class GovernmentCommand implements CommandExecutor {

    private final BelreVelPlugin plugin;
    private final MessageUtil messages;

    public GovernmentCommand(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageUtil();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }
        if (!plugin.getConfig().getBoolean("government.enabled", true)) {
            messages.send(player, "gov-command-disabled");
            return true;
        }
        if (!player.hasPermission("belrevel.government.use")) {
            messages.send(player, "no-permission");
            return true;
        }
        new GovernmentMenu(plugin).open(player);
        return true;
    }
}
