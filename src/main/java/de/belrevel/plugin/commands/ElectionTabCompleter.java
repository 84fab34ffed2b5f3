/*
 * Suggests tab completions for the election command based on how many arguments have been typed.
 * The first position offers subcommands, filtered by the sender's permissions. Later positions
 * offer election names, the candidate actions, languages, candidate names or online player names.
 * Which one depends on the subcommand and, for "kandidat", on the action in the second argument.
 * Every list passes through a case-insensitive prefix filter against the argument currently being
 * typed.
 */
package de.belrevel.plugin.commands;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab-Vervollständigung für /wahl (Unterbefehle, Wahlnamen, Kandidaten, Spieler, Sprachen).
 */
public class ElectionTabCompleter implements TabCompleter {

    /**
     * Offered to every sender at the first position; "abstimmen" is not here because it is added
     * only with the vote permission.
     */
    private static final List<String> PUBLIC_SUBS = List.of(
            "liste", "info", "ergebnis", "gui", "menu", "menü", "hilfe", "help", "?");
    /**
     * Used twice: appended to the first-position suggestions for admins, and checked later so that
     * non-admins get no suggestions past a typed admin subcommand.
     */
    private static final List<String> ADMIN_SUBS = List.of(
            "erstellen", "kandidat", "start", "beenden", "löschen", "loeschen", "language", "sprache");
    /** Unterbefehle, deren zweites Argument ein Wahlname ist. */
    private static final List<String> ELECTION_SUBS = List.of(
            "info", "ergebnis", "abstimmen", "start", "beenden", "löschen", "loeschen");

    private final BelreVelPlugin plugin;

    public ElectionTabCompleter(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Guard so the argument indexing below never runs on an empty array.
        if (args.length == 0) return List.of();
        boolean admin = sender.hasPermission("belrevel.admin");

        if (args.length == 1) {
            // Copied into an ArrayList because List.of is immutable, and the add calls below would
            // throw on it.
            List<String> subs = new ArrayList<>(PUBLIC_SUBS);
            if (sender.hasPermission("belrevel.vote")) subs.add("abstimmen");
            if (admin) subs.addAll(ADMIN_SUBS);
            return filter(subs, args[0]);
        }

        // Lowercased so a typed "Kandidat" still matches the lowercase entries in the constant
        // lists.
        String sub = args[0].toLowerCase();
        if (ADMIN_SUBS.contains(sub) && !admin) return List.of();
        if (sub.equals("abstimmen") && !sender.hasPermission("belrevel.vote")) return List.of();
        // Always present here because a single argument already returned above; it is only
        // meaningful as an action for "kandidat".
        String action = args[1].toLowerCase();
        // Accepts both the umlaut and the ASCII spelling of the add action.
        boolean add = action.equals("hinzufügen") || action.equals("hinzufuegen");

        if (args.length == 2) {
            // For example "/wahl info Bu" offers every election whose name starts with "bu",
            // ignoring case; admin entries in this list were already gated above.
            if (ELECTION_SUBS.contains(sub)) return filter(electionNames(), args[1]);
            if (sub.equals("kandidat")) return filter(List.of("hinzufügen", "entfernen"), args[1]);
            if (sub.equals("sprache") || sub.equals("language")) {
                return filter(MessageUtil.AVAILABLE_LANGUAGES, args[1]);
            }
        } else if (args.length == 3) {
            // The second argument is taken as the election name whose candidates are offered.
            if (sub.equals("abstimmen")) return filter(candidateNames(args[1]), args[2]);
            if (sub.equals("kandidat") && (add || action.equals("entfernen"))) {
                return filter(electionNames(), args[2]);
            }
        } else if (args.length == 4 && sub.equals("kandidat")) {
            if (add) {
                List<String> players = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) players.add(p.getName());
                return filter(players, args[3]);
            }
            // Removal offers the current candidates of the election named in the third argument.
            if (action.equals("entfernen")) return filter(candidateNames(args[2]), args[3]);
        }
        return List.of();
    }

    /**
     * Rebuilt on every call from the election manager, so new or deleted elections show up
     * immediately.
     */
    private List<String> electionNames() {
        List<String> names = new ArrayList<>();
        for (Election e : plugin.getElectionManager().getAllElections()) names.add(e.getName());
        return names;
    }

    private List<String> candidateNames(String electionName) {
        Election election = plugin.getElectionManager().getElection(electionName);
        List<String> names = new ArrayList<>();
        // An unknown or misspelled election yields an empty list, so nothing is suggested.
        if (election == null) return names;
        for (Candidate c : election.getCandidates()) names.add(c.getPlayerName());
        return names;
    }

    /** Filtert nach Präfix, ohne Groß-/Kleinschreibung zu beachten (wie StringUtil.copyPartialMatches). */
    private static List<String> filter(List<String> options, String prefix) {
        // For example the prefix "Er" becomes "er" and matches "erstellen" and "ergebnis"; an
        // empty prefix matches every option, and the options keep their order and original case.
        String lower = prefix.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(lower)) result.add(option);
        }
        return result;
    }
}
