/*
 * Each timer tick picks the election whose next deadline matters, works out the whole seconds left
 * until it, and shows that time to every online player as an actionbar line and a sidebar
 * scoreboard. It also broadcasts one-off chat reminders when the time left crosses configured
 * thresholds. Two sets carry state between ticks: scoreboardShown records who got the custom board
 * so it can be reverted later, and sentReminders stops a reminder from repeating. start() must be
 * called once to schedule run() at the configured interval.
 */
package de.belrevel.plugin.task;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Live-Countdown bis zum nächsten Wahlereignis.
 *
 * <ul>
 *   <li>Actionbar für alle Online-Spieler (konfigurierbar)</li>
 *   <li>optionales Scoreboard-Widget (konfigurierbar)</li>
 *   <li>Chat-Erinnerungen bei bestimmten Restzeiten</li>
 * </ul>
 *
 * Alle Anzeigen lassen sich in der {@code config.yml} unter
 * {@code campaign.countdown.*} anpassen.
 */
public class CountdownTask extends BukkitRunnable {

    private final BelreVelPlugin plugin;
    private final MessageUtil messages;
    /**
     * Keys of the form id:phase:threshold for reminders already broadcast; emptied only in
     * clearAllScoreboards, and only when at least one player is recorded in scoreboardShown.
     */
    private final Set<String> sentReminders = new HashSet<>();
    /**
     * UUIDs of players given the countdown board since the last clear; players who went offline
     * are skipped on restore because Bukkit.getPlayer returns null for them.
     */
    private final Set<UUID> scoreboardShown = new HashSet<>();

    public CountdownTask(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageUtil();
    }

    @Override
    public void run() {
        Election relevant = findRelevantElection();
        if (relevant == null) {
            // With nothing upcoming, boards from earlier ticks are taken down so players are not
            // left with a frozen countdown.
            clearAllScoreboards();
            return;
        }

        long now = System.currentTimeMillis();
        boolean campaign = relevant.getStatus() == ElectionStatus.CAMPAIGN;
        // findRelevantElection returns only ACTIVE or CAMPAIGN elections, so a non-campaign
        // election here is active and counts down to its end.
        long target = campaign ? relevant.getStartTime() : relevant.getEndTime();
        // Integer division truncates, so 90,999 ms left shows as 90 seconds; a deadline that
        // passed after the lookup is clamped to 0 instead of going negative.
        long secondsLeft = Math.max(0, (target - now) / 1000L);

        FileConfiguration cfg = plugin.getConfig();
        boolean useScoreboard = cfg.getBoolean("campaign.countdown.scoreboard", true);
        boolean useActionbar = cfg.getBoolean("campaign.countdown.actionbar", true);
        boolean useChat = cfg.getBoolean("campaign.countdown.chat", true);

        String phaseKey = campaign ? "countdown-until-start" : "countdown-until-end";
        String timeStr = formatDuration(secondsLeft);
        String line = messages.get(phaseKey, "name", relevant.getName(), "time", timeStr);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (useActionbar) {
                // Ampersand colour codes are translated once per player send; the same text is
                // used for everyone this tick.
                sendActionBar(player, ChatColor.translateAlternateColorCodes('&', line));
            }
            if (useScoreboard) {
                // A fresh board is built for each player on every tick and replaces whatever board
                // they had.
                showScoreboard(player, relevant, campaign, timeStr);
            }
        }
        // Switching the scoreboard option off while running removes boards shown on earlier ticks;
        // with no recorded players this does nothing.
        if (!useScoreboard) clearAllScoreboards();

        if (useChat) {
            handleChatReminders(relevant, campaign, secondsLeft);
        }
    }

    // ------------------------------------------------------------------
    // Logik
    // ------------------------------------------------------------------

    /**
     * Findet die relevante Wahl: bevorzugt die laufende Wahl mit dem nächsten Ende,
     * sonst die Wahl im Wahlkampf mit dem nächsten Abstimmungsbeginn.
     */
    private Election findRelevantElection() {
        // bestTarget starts at Long.MAX_VALUE, so the first future deadline found always becomes
        // the current best.
        Election best = null;
        long bestTarget = Long.MAX_VALUE;
        long now = System.currentTimeMillis();

        // Laufende Wahlen → Countdown bis Ende des Wahltags
        for (Election e : plugin.getElectionManager().getElectionsByStatus(ElectionStatus.ACTIVE)) {
            // Active elections whose end time has already passed are skipped.
            if (e.getEndTime() > now && e.getEndTime() < bestTarget) {
                best = e;
                bestTarget = e.getEndTime();
            }
        }
        // Any active election takes priority, even if a campaign election's start comes sooner.
        if (best != null) return best;

        // Wahlen im Wahlkampf → Countdown bis Start des Wahltags
        for (Election e : plugin.getElectionManager().getElectionsByStatus(ElectionStatus.CAMPAIGN)) {
            // bestTarget is still Long.MAX_VALUE here because no active election matched.
            if (e.getStartTime() > now && e.getStartTime() < bestTarget) {
                best = e;
                bestTarget = e.getStartTime();
            }
        }
        return best;
    }

    /**
     * Sendet via Chat-Reminder-Stufen einmalige Erinnerungen ("noch X Sekunden").
     * Jede Erinnerung enthält die Wahl-Phase, damit Start- und End-Reminder getrennt
     * sind und sich nicht gegenseitig blockieren.
     */
    private void handleChatReminders(Election election, boolean campaign, long secondsLeft) {
        // An empty or missing list means no chat reminders are sent.
        List<Integer> reminders = plugin.getConfig().getIntegerList("campaign.countdown.chat-reminders");
        String phase = campaign ? "campaign" : "active";
        for (int reminder : reminders) {
            // Einmal pro Stufe (mit kleinem Toleranzfenster durch Update-Intervall)
            if (secondsLeft <= reminder && secondsLeft > reminder - updateIntervalSeconds()) {
                // The election id and phase keep the 60-second start reminder from blocking the
                // 60-second end reminder.
                String key = election.getId() + ":" + phase + ":" + reminder;
                // Set.add returns false for a repeat, so only the first tick inside a window
                // broadcasts.
                if (sentReminders.add(key)) {
                    String phaseKey = campaign ? "countdown-reminder-start" : "countdown-reminder-end";
                    // The message shows the threshold, not the exact time left, so it reads 60s
                    // even when 57 seconds remain.
                    String msg = messages.prefix()
                            + messages.get(phaseKey,
                                    "name", election.getName(),
                                    "time", formatDuration(reminder));
                    Bukkit.broadcastMessage(msg);
                }
            }
        }
    }

    private int updateIntervalSeconds() {
        // Defaults to 1, and zero or negative values are raised to 1 second.
        return Math.max(1, plugin.getConfig().getInt("campaign.countdown.update-interval-seconds", 1));
    }

    // ------------------------------------------------------------------
    // Scoreboard
    // ------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void showScoreboard(Player player, Election election, boolean campaign, String timeStr) {
        // The objective name only has to be unique within this new board.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective obj = board.registerNewObjective("gxcountdown", "dummy",
                messages.raw("countdown-scoreboard-title"));
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        String phaseLabel = campaign
                ? messages.raw("countdown-scoreboard-campaign")
                : messages.raw("countdown-scoreboard-voting");

        // Scores 4 down to 0 set the sidebar order from top to bottom.
        obj.getScore(messages.color("&7" + election.getName())).setScore(4);
        obj.getScore(messages.color(phaseLabel)).setScore(3);
        obj.getScore(messages.color("&f" + timeStr)).setScore(2);
        // Entries are keyed by their text, so the single space acts as a blank separator line and
        // must not equal any other line.
        obj.getScore(" ").setScore(1);
        obj.getScore(messages.color(messages.raw("countdown-scoreboard-footer"))).setScore(0);

        player.setScoreboard(board);
        // Recorded so clearAllScoreboards can later switch this player back to the main board.
        scoreboardShown.add(player.getUniqueId());
    }

    /** Stellt fuer jeden zuvor bearbeiteten Spieler das Hauptscoreboard wieder her. */
    private void clearAllScoreboards() {
        // This early return also skips clearing sentReminders.
        if (scoreboardShown.isEmpty()) return;
        // Despite its name, this is the server's main scoreboard, restored as the player's
        // default.
        Scoreboard empty = Bukkit.getScoreboardManager().getMainScoreboard();
        for (UUID uuid : scoreboardShown) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.setScoreboard(empty);
            }
        }
        scoreboardShown.clear();
        sentReminders.clear();
    }

    // ------------------------------------------------------------------
    // Hilfsmethoden
    // ------------------------------------------------------------------

    private void sendActionBar(Player player, String text) {
        // Catching Throwable means any failure, including missing Spigot API classes, just drops
        // the actionbar for that player.
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
        } catch (Throwable ignored) {
            // Actionbar nicht verfuegbar – ignorieren
        }
    }

    /**
     * Example: 3725 gives h=1, m=2, s=5, so "1h 02m 05s"; 65 gives "1m 05s"; 0 gives "0s". Hours
     * have no upper limit.
     */
    private String formatDuration(long totalSeconds) {
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        if (h > 0) return String.format("%dh %02dm %02ds", h, m, s);
        if (m > 0) return String.format("%dm %02ds", m, s);
        return String.format("%ds", s);
    }

    /** Startet die Countdown-Aufgabe mit dem konfigurierten Intervall. */
    public void start() {
        // Seconds are converted to server ticks at 20 per second; the first run comes after 20
        // ticks, which is one second.
        long interval = updateIntervalSeconds() * 20L; // Ticks
        this.runTaskTimer(plugin, 20L, interval);
    }
}
