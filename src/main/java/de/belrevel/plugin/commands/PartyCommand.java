/*
 * Executor for /partei. It serves only players, and only while PartyManager reports the party
 * system as enabled. No argument, or gui/menu, opens the party main menu; liste prints one line
 * per party, info opens the profile menu of a named party, and the invite aliases open the
 * player's invites menu. Any other word prints help. Every path returns true.
 */
package de.belrevel.plugin.commands;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.party.MyInvitesMenu;
import de.belrevel.plugin.gui.party.PartyMainMenu;
import de.belrevel.plugin.gui.party.PartyProfileMenu;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.MessageUtil;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Verarbeitet alle Befehle fuer das Parteien-System (/partei).
 * Ohne Argument wird die Parteien-GUI geoeffnet (nur fuer Spieler).
 */
public class PartyCommand implements CommandExecutor {

    private final BelreVelPlugin plugin;
    private final MessageUtil messages;

    public PartyCommand(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageUtil();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return true;
        }

        // The enabled check runs before any argument is read, so a disabled party system blocks
        // every subcommand, including help.
        if (!plugin.getPartyManager().isEnabled()) {
            messages.send(player, "party-disabled");
            return true;
        }

        if (args.length == 0) {
            new PartyMainMenu(plugin).open(player);
            return true;
        }

        // The subcommand is lowercased, so German and English aliases match in any case.
        switch (args[0].toLowerCase()) {
            case "gui", "menu", "menü" -> new PartyMainMenu(plugin).open(player);
            case "liste", "list" -> handleList(player);
            case "info" -> handleInfo(player, args);
            case "einladungen", "invites", "einladung" -> new MyInvitesMenu(plugin).open(player);
            default -> sendHelp(player);
        }
        return true;
    }

    private void handleList(Player player) {
        List<Party> parties = plugin.getPartyManager().getAllParties();
        if (parties.isEmpty()) {
            messages.send(player, "party-list-empty");
            return;
        }
        // Only the header carries the prefix; each party line is built from the party-list-line
        // template.
        player.sendMessage(messages.prefix() + messages.raw("party-list-header"));
        for (Party party : parties) {
            // The colour is passed to the template as its toString value, so the template decides
            // which part of the line it tints.
            String line = messages.get("party-list-line",
                    "color", party.getColor().toString(),
                    "name", party.getName(),
                    "tag", party.getTag(),
                    "members", String.valueOf(party.getMemberCount()));
            player.sendMessage(line);
        }
    }

    private void handleInfo(Player player, String[] args) {
        if (args.length < 2) {
            // With no party name given, the reply is the help line for info.
            messages.send(player, "party-cmd-info");
            return;
        }
        // The party is looked up by the argument as typed; a null result stops with the not-found
        // message.
        Party party = plugin.getPartyManager().getParty(args[1]);
        if (party == null) {
            messages.send(player, "party-not-found");
            return;
        }
        new PartyProfileMenu(plugin, party).open(player);
    }

    private void sendHelp(Player player) {
        // Sent for any unknown subcommand; it covers only the gui, list, info and invites entries.
        player.sendMessage(messages.prefix() + messages.raw("party-cmd-header"));
        player.sendMessage(messages.raw("party-cmd-gui"));
        player.sendMessage(messages.raw("party-cmd-list"));
        player.sendMessage(messages.raw("party-cmd-info"));
        player.sendMessage(messages.raw("party-cmd-invites"));
    }
}
