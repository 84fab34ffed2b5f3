/*
 * Executor for /wahl: it sends the lowercased first argument to one handler per subcommand, and
 * with no argument it opens a main menu chosen by permission. The handlers follow one pattern:
 * check permission through requirePermission, check the argument count and print a usage line,
 * resolve the election by name through requireElection, then call ElectionManager and turn its
 * result into a localized message via MessageUtil. Create, candidate, start, end, delete and
 * language need belrevel.admin; voting needs a player with belrevel.vote; list, info and result
 * have no permission check. onCommand always returns true, so Bukkit never prints the command's
 * own usage text.
 */
package de.belrevel.plugin.commands;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.AdminMainMenu;
import de.belrevel.plugin.gui.PlayerMainMenu;
import de.belrevel.plugin.gui.VoteMenu;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.MessageUtil;
import de.belrevel.plugin.util.StatusUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Verarbeitet alle Befehle für das Wahlsystem (/wahl).
 */
public class ElectionCommand implements CommandExecutor {

    private final BelreVelPlugin plugin;
    private final MessageUtil messages;

    public ElectionCommand(BelreVelPlugin plugin) {
        this.plugin = plugin;
        // Captured once, so this command relies on MessageUtil having been created before this
        // constructor runs.
        this.messages = plugin.getMessageUtil();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Kein Argument: GUI öffnen (nur für Spieler)
        if (args.length == 0) {
            // Only players can see a GUI; console and command blocks get the help text instead.
            if (sender instanceof Player player) {
                openMainMenu(player);
            } else {
                sendHelp(sender);
            }
            return true;
        }

        // Lowercasing makes subcommands case-insensitive; the umlaut and the ue/ASCII spellings
        // are listed as separate cases below.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "erstellen" -> handleCreate(sender, args);
            case "liste" -> handleList(sender);
            case "info" -> handleInfo(sender, args);
            case "ergebnis" -> handleResult(sender, args);
            case "kandidat" -> handleCandidate(sender, args);
            case "abstimmen" -> handleVote(sender, args);
            case "start" -> handleStart(sender, args);
            case "beenden" -> handleEnd(sender, args);
            case "löschen", "loeschen" -> handleDelete(sender, args);
            case "gui", "menu", "menü" -> handleGui(sender);
            case "language", "sprache" -> handleLanguage(sender, args);
            case "hilfe", "help", "?" -> sendHelp(sender);
            // Unknown subcommands fall back to the same help output as hilfe.
            default -> sendHelp(sender);
        }

        return true;
    }

    // ========================================================
    // Befehlsbehandlung
    // ========================================================

    private void handleCreate(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        // /wahl erstellen <Name> <Start-Datum> <Start-Uhrzeit> <End-Datum> <End-Uhrzeit>
        if (args.length < 6) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-create"));
            return;
        }

        // args[1] to args[5] are name, start date, start time, end date and end time. Each date is
        // joined to its time with a space so it matches a pattern such as the default dd.MM.yyyy
        // HH:mm. Because the name is a single argument, it cannot contain spaces.
        String name = args[1];
        String startStr = args[2] + " " + args[3];
        String endStr = args[4] + " " + args[5];

        // A new SimpleDateFormat is built on each call from the date-format config key, with
        // dd.MM.yyyy HH:mm as the default, and it parses in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfig().getString("date-format", "dd.MM.yyyy HH:mm"));
        // Non-lenient parsing rejects out-of-range fields such as day 32 or minute 60 instead of
        // rolling them into the next month or hour.
        sdf.setLenient(false);

        long start;
        long end;
        try {
            // A failure in either value produces the same invalid-date-format reply.
            start = sdf.parse(startStr).getTime();
            end = sdf.parse(endStr).getTime();
        } catch (ParseException e) {
            messages.send(sender, "invalid-date-format");
            return;
        }
        // Equal start and end values are rejected too, so every created election has a positive
        // duration.
        if (end <= start) {
            messages.send(sender, "invalid-date-order");
            return;
        }

        Election election = plugin.getElectionManager().createElection(name, start, end);
        // A null result from createElection is reported as a name that already exists.
        if (election == null) {
            messages.send(sender, "election-already-exists", "name", name);
            return;
        }

        messages.send(sender, "election-created", "name", name);
    }

    private void handleList(CommandSender sender) {
        List<Election> elections = plugin.getElectionManager().getAllElections();

        if (elections.isEmpty()) {
            sender.sendMessage(messages.prefix() + messages.raw("list-empty"));
            return;
        }

        sender.sendMessage(messages.prefix() + messages.raw("list-header"));
        for (Election e : elections) {
            // Status colour and label come from StatusUtil. The candidate count is the size of the
            // candidate list, and the vote count is the election's stored total.
            String line = messages.get("list-line",
                    "name", e.getName(),
                    "status_color", statusColor(e.getStatus()),
                    "status", statusLabel(e.getStatus()),
                    "candidates", String.valueOf(e.getCandidates().size()),
                    "votes", String.valueOf(e.getTotalVotes()));
            sender.sendMessage(line);
        }
    }

    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-info"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        // This uses the same config pattern as creation, so times are shown in the format admins
        // type. Leniency plays no part when formatting.
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfig().getString("date-format", "dd.MM.yyyy HH:mm"));

        sender.sendMessage(messages.prefix() + messages.get("info-header", "name", election.getName()));
        sender.sendMessage(messages.get("info-status", "status", statusLabel(election.getStatus())));
        sender.sendMessage(messages.get("info-start", "date", sdf.format(new Date(election.getStartTime()))));
        sender.sendMessage(messages.get("info-end", "date", sdf.format(new Date(election.getEndTime()))));
        sender.sendMessage(messages.get("info-turnout", "votes", String.valueOf(election.getTotalVotes())));
        sender.sendMessage(messages.raw("info-candidates-label"));
        for (Candidate c : election.getCandidates()) {
            sender.sendMessage(messages.get("info-candidate-line", "player", c.getPlayerName(), "votes", String.valueOf(c.getVotes())));
        }
    }

    private void handleResult(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-result"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        // This is only a warning. The listing below still runs for elections that have not ended
        // and shows the current counts.
        if (election.getStatus() != ElectionStatus.ENDED) {
            sender.sendMessage(messages.prefix() + messages.raw("result-not-ended"));
        }

        List<Candidate> candidates = election.getCandidates();
        // Sorts by votes, highest first: comparing b to a reverses the natural order. List.sort is
        // stable, so ties keep their existing order.
        candidates.sort((a, b) -> Integer.compare(b.getVotes(), a.getVotes()));

        int total = election.getTotalVotes();
        sender.sendMessage(messages.prefix() + messages.get("result-header", "name", election.getName()));
        for (Candidate c : candidates) {
            // The total == 0 guard avoids 0/0, which would give NaN. For example, 3 of 8 votes
            // gives 3*100.0/8 = 37.5. %.1f keeps one decimal, and its separator follows the JVM's
            // default locale.
            double percent = total == 0 ? 0 : (c.getVotes() * 100.0 / total);
            sender.sendMessage(messages.get("result-line",
                    "player", c.getPlayerName(),
                    "votes", String.valueOf(c.getVotes()),
                    "percent", String.format("%.1f", percent)));
        }
    }

    private void handleCandidate(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        // This expects an action, an election name and a player name, in that order. The election
        // is looked up before the player, so an unknown election is reported first.
        if (args.length < 4) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-candidate"));
            return;
        }

        String action = args[1].toLowerCase();
        Election election = requireElection(sender, args[2]);
        if (election == null) return;

        // getOfflinePlayer by name returns an object even for unknown names. A null name is
        // treated as a player the server has never seen, and the command stops there.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[3]);
        if (target.getName() == null) {
            messages.send(sender, "player-never-seen");
            return;
        }

        if (action.equals("hinzufügen") || action.equals("hinzufuegen")) {
            // Candidates can be added only while the election is PENDING; the removal branch below
            // has no status check.
            if (election.getStatus() != ElectionStatus.PENDING) {
                messages.send(sender, "election-not-open-for-candidates");
                return;
            }
            // A null result is reported as the player already being a candidate.
            Candidate candidate = plugin.getElectionManager().addCandidate(election, target.getUniqueId(), target.getName());
            if (candidate == null) {
                messages.send(sender, "candidate-already-registered");
                return;
            }
            messages.send(sender, "candidate-added", "name", election.getName(), "player", target.getName());

        } else if (action.equals("entfernen")) {
            // Removal is matched by UUID, not by name.
            boolean removed = plugin.getElectionManager().removeCandidate(election, target.getUniqueId());
            if (!removed) {
                messages.send(sender, "candidate-not-found");
                return;
            }
            messages.send(sender, "candidate-removed", "name", election.getName(), "player", target.getName());

        } else {
            sender.sendMessage(messages.prefix() + messages.raw("usage-candidate"));
        }
    }

    private void handleVote(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }

        if (!player.hasPermission("belrevel.vote")) {
            messages.send(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(messages.prefix() + messages.raw("usage-vote"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        // The ACTIVE check comes before the candidate argument is read, so outside an active
        // election even the vote GUI is refused.
        if (election.getStatus() != ElectionStatus.ACTIVE) {
            messages.send(player, "vote-invalid-time");
            return;
        }

        // /wahl abstimmen <Wahl-Name> <Kandidat>
        if (args.length < 3) {
            // Ohne Kandidat: GUI zum Abstimmen öffnen
            new VoteMenu(plugin, election).open(player);
            return;
        }

        String candidateName = args[2];
        // Candidates are matched by stored name, ignoring case; if two names differ only in case,
        // the first one in list order wins.
        Candidate target = election.getCandidates().stream()
                .filter(c -> c.getPlayerName().equalsIgnoreCase(candidateName))
                .findFirst()
                .orElse(null);

        if (target == null) {
            messages.send(player, "candidate-not-found");
            return;
        }

        // castVote returns a code: 0 means this player has already voted, 1 means the vote was
        // recorded, and any other value gets the generic error message.
        int result = plugin.getElectionManager().castVote(election, player.getUniqueId(), target);
        if (result == 0) {
            messages.send(player, "vote-already-cast");
        } else if (result == 1) {
            messages.send(player, "vote-cast", "candidate", target.getPlayerName());
        } else {
            messages.send(player, "generic-error");
        }
    }

    private void handleStart(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-start"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        // Only success is broadcast to all online players; a false result sends no message from
        // this method.
        if (plugin.getElectionManager().startElection(election)) {
            String msg = messages.prefix() + messages.get("election-started", "name", election.getName());
            Bukkit.broadcastMessage(msg);
        }
    }

    private void handleEnd(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-end"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        if (plugin.getElectionManager().endElection(election)) {
            // The winner is read only after endElection succeeds.
            Candidate winner = election.getWinner();
            String msg;
            // Both a null winner and a total of zero lead to the no-votes message, so a winner is
            // never announced for an election without votes.
            if (winner == null || election.getTotalVotes() == 0) {
                msg = messages.prefix() + messages.get("election-ended-no-votes", "name", election.getName());
            } else {
                msg = messages.prefix() + messages.get("election-ended",
                        "name", election.getName(),
                        "winner", winner.getPlayerName());
            }
            Bukkit.broadcastMessage(msg);
        }
    }

    private void handleDelete(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-delete"));
            return;
        }

        Election election = requireElection(sender, args[1]);
        if (election == null) return;

        // A false result from deleteElection sends no message here.
        if (plugin.getElectionManager().deleteElection(election)) {
            messages.send(sender, "election-deleted", "name", election.getName());
        }
    }

    private void handleGui(CommandSender sender) {
        if (sender instanceof Player player) {
            openMainMenu(player);
        } else {
            messages.send(sender, "player-only");
        }
    }

    /** Oeffnet das passende Hauptmenue je nach Rechten (Admin oder Spieler). */
    private void openMainMenu(Player player) {
        // Admins get the admin menu; everyone else, with or without belrevel.vote, gets the player
        // menu.
        if (player.hasPermission("belrevel.admin")) {
            new AdminMainMenu(plugin).open(player);
        } else {
            new PlayerMainMenu(plugin).open(player);
        }
    }

    private void handleLanguage(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "belrevel.admin")) return;

        if (args.length < 2) {
            sender.sendMessage(messages.prefix() + messages.raw("usage-language"));
            return;
        }

        String code = args[1].toLowerCase();
        // setLanguage returns false for an unknown code, and the reply lists the accepted codes
        // from AVAILABLE_LANGUAGES.
        if (!messages.setLanguage(code)) {
            messages.send(sender, "language-invalid", "options", String.join(", ", MessageUtil.AVAILABLE_LANGUAGES));
            return;
        }
        messages.send(sender, "language-changed", "language", code);
    }

    // ========================================================
    // Hilfsmethoden
    // ========================================================

    private boolean requirePermission(CommandSender sender, String permission) {
        // The sender is told before false is returned, so callers only need to return.
        if (!sender.hasPermission(permission)) {
            messages.send(sender, "no-permission");
            return false;
        }
        return true;
    }

    private Election requireElection(CommandSender sender, String name) {
        // The lookup goes by the name exactly as typed. On null, the sender is told and null is
        // passed on, so callers only need to return.
        Election election = plugin.getElectionManager().getElection(name);
        if (election == null) {
            messages.send(sender, "election-not-found", "name", name);
        }
        return election;
    }

    private String statusLabel(ElectionStatus status) {
        return StatusUtil.label(messages, status);
    }

    private String statusColor(ElectionStatus status) {
        return StatusUtil.color(status);
    }

    private void sendHelp(CommandSender sender) {
        // The help lines are printed in a fixed order, and only the header carries the prefix.
        sender.sendMessage(messages.prefix() + messages.raw("help-header"));
        sender.sendMessage(messages.raw("help-create"));
        sender.sendMessage(messages.raw("help-list"));
        sender.sendMessage(messages.raw("help-info"));
        sender.sendMessage(messages.raw("help-result"));
        sender.sendMessage(messages.raw("help-candidate-add"));
        sender.sendMessage(messages.raw("help-candidate-remove"));
        sender.sendMessage(messages.raw("help-vote"));
        sender.sendMessage(messages.raw("help-start"));
        sender.sendMessage(messages.raw("help-end"));
        sender.sendMessage(messages.raw("help-delete"));
        sender.sendMessage(messages.raw("help-gui"));
        sender.sendMessage(messages.raw("help-language"));
    }
}
