/*
 * Exercises election management by admins. Elections are created by command and through menus with
 * date pickers and chat prompts, then listed, inspected, staffed with candidates, started, ended,
 * deleted and configured (campaign, countdown, postal vote, rounds). Exports, history and the
 * global candidate directory are also checked. Setup mostly goes straight through the
 * ElectionManager (prepared, createElection), and the actions under test go through cmd, click and
 * chat. Results are checked against message keys, menu items, the stored Election, the config
 * after restart, exported files and row counts read straight from the plugin's SQLite file.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Wahlverwaltung durch Admins. */
class ElectionAdminTest extends PluginTestBase {

    /**
     * One minute in milliseconds; DAY is 24 * 60 * 60,000 = 86,400,000.
     */
    private static final long MIN = 60_000L;
    private static final long DAY = 24 * 60 * MIN;
    /**
     * Same pattern as the command's date arguments. Formatting with it cuts times to minutes, so
     * stored times can be compared to the strings passed in.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Test
    void createByCommand() {
        StandInPlayer alice = admin("Alice");
        // Start one day ahead, end 120 minutes after that.
        String start = at(DAY);
        String end = at(DAY + 120 * MIN);
        cmd(alice, "/wahl erstellen Wahl1 " + start + " " + end);
        assertReceived(alice, "election-created", "name", "Wahl1");
        Election e = election("Wahl1");
        assertEquals(ElectionStatus.PENDING, e.getStatus());
        // Stored times are compared at minute precision through date().
        assertEquals(start, date(e.getStartTime()));
        assertEquals(end, date(e.getEndTime()));
    }

    // Verwendung, falsches Datum, Ende vor Beginn, doppelter Name
    @Test
    void createCommandRejectsUsageBadDatesAndDuplicate() {
        StandInPlayer alice = admin("Alice");
        // Only the start date and time are given, so the command answers with its usage.
        cmd(alice, "/wahl erstellen Wahl1 01.06.2030 18:00");
        assertReceived(alice, "usage-create");
        cmd(alice, "/wahl erstellen Wahl1 31.06.2030 18:00 01.07.2030 20:00"); // 31. Juni: nicht nachsichtig
        assertReceived(alice, "invalid-date-format");
        // Equal start and end are refused: the end must lie after the start.
        cmd(alice, "/wahl erstellen Wahl1 01.06.2030 20:00 01.06.2030 20:00");
        assertReceived(alice, "invalid-date-order");
        // None of the three refused attempts created an election.
        assertNull(election("Wahl1"));

        cmd(alice, "/wahl erstellen Wahl1 01.06.2030 18:00 01.06.2030 20:00");
        // WAHL1 differs from Wahl1 only in case and counts as taken, so names are compared
        // ignoring case; the count stays 1.
        cmd(alice, "/wahl erstellen WAHL1 01.07.2030 18:00 01.07.2030 20:00");
        assertReceived(alice, "election-already-exists", "name", "WAHL1");
        assertEquals(1, plugin.getElectionManager().getAllElections().size());
    }

    @Test
    void createByGuiWithDatePickers() {
        StandInPlayer alice = admin("Alice");
        beginGuiCreation(alice, "Stadtrat");
        assertFalse(alice.messages().contains("<Alice> Stadtrat")); // Eingabe geht nicht in den Chat
        assertTitle(alice, "gui-datetime-start-title");
        // Slot 2 of the picker edits the year through a chat prompt. Slot 26 confirms; confirming
        // the start opens the end picker, and confirming the end creates the election.
        click(alice, 2);
        assertReceived(alice, "prompt-datetime-year");
        chat(alice, "2031");
        // The date shown in the preview, later compared with the stored start time.
        String start = preview(alice);
        assertTrue(start.contains(".2031 "), start);
        click(alice, 26);

        assertTitle(alice, "gui-datetime-end-title");
        click(alice, 2);
        chat(alice, "2031");
        String end = preview(alice);
        click(alice, 26);

        assertReceived(alice, "election-created", "name", "Stadtrat");
        assertTitle(alice, "gui-elections-title");
        Election e = election("Stadtrat");
        assertEquals(start, date(e.getStartTime()));
        assertEquals(end, date(e.getEndTime()));
    }

    // unmöglicher Tag, Abbruch der Feldeingabe, Ende vor Beginn
    @Test
    void datePickerRefusesImpossibleDateAndEndBeforeStart() {
        StandInPlayer alice = admin("Alice");
        beginGuiCreation(alice, "Stadtrat");
        // Slot 3 edits the month and slot 4 the day.
        click(alice, 3);
        chat(alice, "4"); // April hat 30 Tage
        click(alice, 4);
        chat(alice, "31");
        assertReceived(alice, "prompt-datetime-invalid");
        // Two prompts: the first one plus the repeat after the rejected 31.
        assertEquals(2, count(alice, "prompt-datetime-day")); // erneut gefragt
        chat(alice, "abbrechen"); // zurück zum Picker, Wert bleibt
        assertTitle(alice, "gui-datetime-start-title");
        assertTrue(preview(alice).contains(".04."), preview(alice));

        // Slot 26 confirms the start, slot 2 opens the end year, and last year puts the end before
        // the start. The creation is dropped and the elections list reopens.
        clicks(alice, 26, 2);
        chat(alice, String.valueOf(LocalDate.now().getYear() - 1));
        click(alice, 26);
        assertReceived(alice, "invalid-date-order");
        assertTitle(alice, "gui-elections-title");
        assertNull(election("Stadtrat"));
    }

    // vergebener Name, Abbrechen im Chat und im Picker, Zeitüberschreitung
    @Test
    void chatPromptNameTakenCancelledAndTimedOut() {
        // Wahl1 already exists, so the name "wahl1" entered below is taken.
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        beginGuiCreation(alice, "wahl1");
        assertReceived(alice, "prompt-election-name-taken");
        chat(alice, "abbrechen");
        assertReceived(alice, "prompt-cancelled");
        assertTitle(alice, "gui-elections-title");

        // Slot 49 in the elections list starts a new creation; the name answer then opens the
        // start picker.
        click(alice, 49);
        chat(alice, "Stadtrat");
        // A second "prompt-cancelled" shows that cancelling in the picker ends the creation too.
        click(alice, 18); // Abbrechen im Picker
        assertEquals(2, count(alice, "prompt-cancelled"));
        assertTitle(alice, "gui-elections-title");

        click(alice, 49);
        // 1199 ticks pass without a timeout, and the 1200th tick sends it; at 20 ticks per second
        // that is one minute.
        server.tick(1199);
        assertEquals(0, count(alice, "prompt-timeout"));
        server.tick(1);
        assertReceived(alice, "prompt-timeout");
        chat(alice, "Spät"); // keine Eingabe mehr offen: normaler Chat
        assertTrue(alice.messages().contains("<Alice> Spät"));
        assertNull(election("Spät"));
        assertNull(election("Stadtrat"));
    }

    @Test
    void browseListInfoAndMenuLore() {
        // Two candidates with 2 + 1 = 3 votes, which the list and info lines below expect.
        Election e = prepared("Wahl1", DAY, 2 * DAY, 2, 1);
        StandInPlayer dora = server.join("Dora"); // ohne Admin-Recht
        cmd(dora, "/wahl liste");
        assertReceived(dora, "list-header");
        // Pending elections carry "&e" as status color; the placeholder is compared in its
        // uncolored form.
        assertReceived(dora, "list-line", "name", "Wahl1", "status_color", "&e",
                "status", msg("status-pending"), "candidates", "2", "votes", "3");
        cmd(dora, "/wahl info Wahl1");
        assertReceived(dora, "info-header", "name", "Wahl1");
        assertReceived(dora, "info-status", "status", msg("status-pending"));
        assertReceived(dora, "info-start", "date", date(e.getStartTime()));
        assertReceived(dora, "info-turnout", "votes", "3");
        assertReceived(dora, "info-candidate-line", "player", "Bob", "votes", "2");

        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl");
        // Slot 11 of the admin main menu opens the elections list with one item per election.
        click(alice, 11);
        assertEquals("Wahl1", itemName(alice, 0));
        List<String> lore = lore(alice, 0);
        assertTrue(lore.contains(msg("gui-main-item-candidates", "count", "2")));
        assertTrue(lore.contains(msg("gui-main-item-votes", "count", "3")));
        assertTrue(lore.contains(msg("gui-main-item-start", "date", date(e.getStartTime()))));
    }

    @Test
    void viewResultsByCommandAndMenus() {
        // Bob 3 and Carl 1 of 4 votes: 3/4 = 75.0 % and 1/4 = 25.0 %.
        prepared("Wahl1", DAY, 2 * DAY, 3, 1);
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl ergebnis Wahl1");
        assertReceived(alice, "result-not-ended"); // vorläufig, aber mit Ergebnis
        assertReceived(alice, "result-header", "name", "Wahl1");
        String got = String.join("\n", alice.messages()); // nach Stimmen sortiert
        // String.format uses the default locale, so the decimal separator matches the plugin's own
        // formatting in the same JVM.
        int bob = got.indexOf(msg("result-line", "player", "Bob", "votes", "3", "percent", String.format("%.1f", 75.0)));
        int carl = got.indexOf(msg("result-line", "player", "Carl", "votes", "1", "percent", String.format("%.1f", 25.0)));
        // Bob's line comes before Carl's, so results are ordered by votes, highest first.
        assertTrue(bob >= 0 && carl > bob, got);

        openElection(alice, "Wahl1");
        click(alice, 14);
        assertTitle(alice, "gui-list-player-title", "name", "Wahl1");
        // Slot 14 of the election menu lists candidates with their vote counts as lore.
        assertEquals(List.of(msg("gui-admin-candidate-votes", "votes", "3")), lore(alice, slotOf(alice, "Bob")));
        click(alice, 49); // zurück ins Verwaltungsmenü
        // Slots 10 and 22 reach the advanced menu as in openAdvanced, and slot 14 there opens the
        // results.
        clicks(alice, 10, 22, 14);
        assertTitle(alice, "gui-results-title", "name", "Wahl1");
        assertTrue(lore(alice, 4).contains(msg("gui-results-total", "total", "4")));
        assertEquals(msg("gui-results-entry-name", "rank", "1", "player", "Bob"), itemName(alice, 9));
        assertTrue(lore(alice, 9).contains(msg("gui-results-entry-votes", "votes", "3", "percent", "75.0")));
        // With the majority in effect at first, 75 % marks Bob as elected and Carl as not elected.
        assertTrue(lore(alice, 9).contains(msg("gui-results-entry-elected")));
        assertTrue(lore(alice, 10).contains(msg("gui-results-entry-not-elected")));

        // 80 % nötig: 75 % reichen nicht mehr für die Markierung
        plugin.getElectionManager().setRequiredMajority(election("Wahl1"), 0.8);
        // Going back and opening the results again redraws them with the new 0.8 threshold.
        clicks(alice, 49, 14);
        assertTrue(lore(alice, 9).contains(msg("gui-results-entry-not-elected")));
    }

    @Test
    void manageCandidatesByCommandAndMenus() {
        StandInPlayer alice = admin("Alice");
        server.join("Bob");
        server.join("Carl");
        createElection("Wahl1", DAY, 2 * DAY);
        cmd(alice, "/wahl kandidat hinzufügen Wahl1 Bob");
        assertReceived(alice, "candidate-added", "name", "Wahl1", "player", "Bob");
        // The ASCII spelling "hinzufuegen" is accepted, and the lowercase "bob" still finds the
        // registered Bob.
        cmd(alice, "/wahl kandidat hinzufuegen Wahl1 bob");
        assertReceived(alice, "candidate-already-registered");
        cmd(alice, "/wahl kandidat entfernen Wahl1 Bob");
        assertReceived(alice, "candidate-removed", "name", "Wahl1", "player", "Bob");
        // Removing the same candidate twice gives "not found" the second time.
        cmd(alice, "/wahl kandidat entfernen Wahl1 Bob");
        assertReceived(alice, "candidate-not-found");
        assertTrue(election("Wahl1").getCandidates().isEmpty());

        openElection(alice, "Wahl1");
        // Slot 12 opens candidate management, and slot 11 there opens the list of players to add.
        click(alice, 12);
        assertTitle(alice, "gui-playermgmt-title", "name", "Wahl1");
        click(alice, 11);
        assertTitle(alice, "gui-add-player-title", "name", "Wahl1");
        click(alice, slotOf(alice, "Carl"));
        assertReceived(alice, "candidate-added", "name", "Wahl1", "player", "Carl");
        assertEquals(-1, slotOf(alice, "Carl")); // neu gezeichnet ohne Carl
        // Slot 49 returns to management, and slot 15 opens the removal list, where Carl sits in
        // slot 0.
        clicks(alice, 49, 15);
        assertTitle(alice, "gui-remove-player-title", "name", "Wahl1");
        assertEquals("Carl", itemName(alice, 0));
        click(alice, 0);
        assertReceived(alice, "candidate-removed", "name", "Wahl1", "player", "Carl");
        assertEquals(-1, slotOf(alice, "Carl")); // neu gezeichnet ohne Carl
        assertTrue(election("Wahl1").getCandidates().isEmpty());
    }

    // Unbekannte Wahl, nie gesehener Spieler, Kandidatur nach dem Start
    @Test
    void unknownElectionUnknownPlayerAndClosedCandidacy() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl info Nirgendwo");
        assertReceived(alice, "election-not-found", "name", "Nirgendwo");
        // A name that never joined the server is refused, and nothing is stored.
        cmd(alice, "/wahl kandidat hinzufügen Wahl1 Niemand");
        assertReceived(alice, "player-never-seen");
        assertTrue(election("Wahl1").getCandidates().isEmpty());

        server.join("Bob");
        cmd(alice, "/wahl start Wahl1");
        // Once the election is running, candidates can no longer be added. The add button turns
        // into GRAY_DYE and ignores clicks.
        cmd(alice, "/wahl kandidat hinzufügen Wahl1 Bob");
        assertReceived(alice, "election-not-open-for-candidates");
        openElection(alice, "Wahl1");
        click(alice, 12);
        assertEquals(Material.GRAY_DYE, item(alice, 11).getType());
        click(alice, 11); // gesperrt: Menü bleibt
        assertTitle(alice, "gui-playermgmt-title", "name", "Wahl1");
    }

    // Admin-Unterbefehle ohne Recht
    @Test
    void adminSubcommandsRefusedWithoutPermission() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer dora = server.join("Dora");
        cmd(dora, "/wahl erstellen Wahl2 01.06.2030 18:00 01.06.2030 20:00");
        cmd(dora, "/wahl start Wahl1");
        cmd(dora, "/wahl löschen Wahl1");
        // Each of the three admin subcommands answers with no-permission, and none changes any
        // state.
        assertEquals(3, count(dora, "no-permission"));
        assertNull(election("Wahl2"));
        assertEquals(ElectionStatus.PENDING, election("Wahl1").getStatus());
    }

    @Test
    void startManuallyByCommandAndMenu() {
        StandInPlayer alice = admin("Alice");
        StandInPlayer bob = server.join("Bob");
        createElection("Wahl1", DAY, 2 * DAY);
        createElection("Wahl2", DAY, 2 * DAY);
        cmd(alice, "/wahl start Wahl1");
        // Starting by command announces it to the whole server.
        assertBroadcast("election-started", "name", "Wahl1");
        assertEquals(ElectionStatus.ACTIVE, election("Wahl1").getStatus());

        // Menü: nur eine Nachricht an den Admin, kein Rundruf
        openElection(alice, "Wahl2");
        // Slot 10 opens the control page, and slot 11 starts the election; Bob getting nothing
        // shows there is no broadcast.
        clicks(alice, 10, 11);
        assertReceived(alice, "election-started", "name", "Wahl2");
        assertEquals(0, count(bob, "election-started", "name", "Wahl2"));
        assertEquals(ElectionStatus.ACTIVE, election("Wahl2").getStatus());
    }

    @Test
    void endManuallyByCommandAndMenu() {
        prepared("Wahl1", DAY, 2 * DAY, 2, 1);
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl start Wahl1");
        cmd(alice, "/wahl beenden Wahl1");
        // Bob has 2 of 3 votes and is named as winner.
        assertBroadcast("election-ended", "name", "Wahl1", "winner", "Bob");
        assertEquals(ElectionStatus.ENDED, election("Wahl1").getStatus());
        // Ending by hand leaves the history empty, while the scheduler run in
        // historyAfterFinalisedElection does archive the election.
        assertTrue(plugin.getElectionManager().getHistory(10).isEmpty()); // kein Archiv-Eintrag

        createElection("Wahl2", DAY, 2 * DAY);
        cmd(alice, "/wahl start Wahl2");
        openElection(alice, "Wahl2");
        // Slot 15 on the control page ends the election; with no votes a separate message is sent.
        clicks(alice, 10, 15);
        assertReceived(alice, "election-ended-no-votes", "name", "Wahl2");
        assertEquals(ElectionStatus.ENDED, election("Wahl2").getStatus());
    }

    @Test
    void deleteByCommandAndMenu() throws Exception {
        prepared("Wahl1", DAY, 2 * DAY, 2, 1);
        createElection("Wahl2", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl löschen Wahl1");
        assertReceived(alice, "election-deleted", "name", "Wahl1");
        assertNull(election("Wahl1"));
        // rows() counts whole tables, so 0 holds only because Wahl2 has no candidates or votes.
        assertEquals(0, rows("candidates")); // Kandidaten und Stimmen mit gelöscht
        assertEquals(0, rows("votes"));

        openElection(alice, "Wahl2");
        // Slot 16 of the election menu deletes at once and returns to the elections list.
        click(alice, 16);
        assertReceived(alice, "election-deleted", "name", "Wahl2");
        assertTitle(alice, "gui-elections-title");
        assertTrue(plugin.getElectionManager().getAllElections().isEmpty());
    }

    @Test
    void openCampaignNow() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        openElection(alice, "Wahl1");
        // Slots 10 and 13 lead to the campaign settings, and slot 11 there opens the campaign now.
        clicks(alice, 10, 13);
        assertTitle(alice, "gui-campaign-settings-title", "name", "Wahl1");
        click(alice, 11);
        assertBroadcast("campaign-started", "name", "Wahl1");
        assertEquals(ElectionStatus.CAMPAIGN, election("Wahl1").getStatus());
        // The button is only active for a planned election. The second click adds no broadcast, so
        // the count of lines naming Wahl1 stays at 1.
        assertEquals(Material.GRAY_DYE, item(alice, 11).getType()); // nur aus „geplant“
        click(alice, 11);
        assertEquals(1, server.broadcasts().stream().filter(b -> b.contains("Wahl1")).count());
    }

    @Test
    void countdownDisplaySettings() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        openElection(alice, "Wahl1");
        // Slot 15 of the campaign settings opens the countdown display settings, whose slot 10
        // starts with the scoreboard on.
        clicks(alice, 10, 13, 15);
        assertTitle(alice, "gui-countdown-settings-title");
        assertEquals(msg("gui-countdown-scoreboard", "value", msg("gui-value-on")), itemName(alice, 10));
        // Slot 10 switches the scoreboard off, and slot 14 changes another display setting. The
        // restart shows where they all ended up.
        clicks(alice, 10, 14);
        assertEquals(msg("gui-countdown-scoreboard", "value", msg("gui-value-off")), itemName(alice, 10));

        restart(); // gespeichert in der config.yml
        assertFalse(plugin.getConfig().getBoolean("campaign.countdown.scoreboard"));
        assertFalse(plugin.getConfig().getBoolean("campaign.countdown.chat"));
        assertTrue(plugin.getConfig().getBoolean("campaign.countdown.actionbar"));
    }

    @Test
    void postalVoteSettings() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        openAdvanced(alice, "Wahl1");
        click(alice, 10);
        assertTitle(alice, "gui-postal-admin-title", "name", "Wahl1");
        // Slot 10 turns postal voting on, slot 16 makes postal votes changeable, and slot 12 opens
        // the picker for the postal start.
        clicks(alice, 10, 16, 12);
        String start = preview(alice);
        click(alice, 26);
        assertTitle(alice, "gui-postal-admin-title", "name", "Wahl1");
        assertTrue(lore(alice, 12).contains(msg("gui-postal-start-value", "date", start)));
        click(alice, 14);
        // Cancelling the end picker leaves the postal end unset; it shows as "-" and is stored as
        // 0.
        click(alice, 18); // Ende: abgebrochen, bleibt leer
        assertTrue(lore(alice, 14).contains(msg("gui-postal-end-value", "date", "-")));

        Election e = election("Wahl1");
        assertTrue(e.isPostalEnabled());
        assertTrue(e.isPostalChangeable());
        assertEquals(start, date(e.getPostalStart()));
        assertEquals(0, e.getPostalEnd());
    }

    @Test
    void roundsAndRunoffSettings() {
        createElection("Wahl1", DAY, 2 * DAY);
        StandInPlayer alice = admin("Alice");
        openAdvanced(alice, "Wahl1");
        click(alice, 12);
        assertTitle(alice, "gui-rounds-title", "name", "Wahl1");
        // Slot 10 enables multiple rounds. Two left clicks and one right click on slot 11 leave
        // the maximum at 2.
        clicks(alice, 10, 11, 11);
        click(alice, 11, ClickType.RIGHT);
        // Slot 12 sets the majority to 0.55, slot 14 switches off keeping candidates between
        // rounds, and slot 16 enables the runoff.
        clicks(alice, 12, 14, 16);
        assertEquals(msg("gui-rounds-max", "value", "2"), itemName(alice, 11));
        Election e = election("Wahl1");
        assertTrue(e.isMultiRoundEnabled());
        assertEquals(2, e.getMaxRounds());
        assertEquals(0.55, e.getRequiredMajority(), 1e-9);
        assertFalse(e.isKeepCandidatesBetweenRounds());
        assertTrue(e.isRunoffEnabled());

        // Untergrenze: nie weniger als ein Wahlgang
        for (int i = 0; i < 3; i++) {
            // Three more decreases from 2 stop at 1, so the limit never goes below one round.
            click(alice, 11, ClickType.RIGHT);
        }
        assertEquals(1, election("Wahl1").getMaxRounds());
    }

    @Test
    void exportCsvAndJson() throws Exception {
        prepared("Wahl1", DAY, 2 * DAY, 3, 1);
        StandInPlayer alice = admin("Alice");
        openAdvanced(alice, "Wahl1");
        click(alice, 16);
        assertTitle(alice, "gui-export-title");
        // Slot 11 writes the CSV and slot 15 the JSON. Both files are named after the election
        // with a "Wahl1_" prefix, under plugins/BelreVel/exports.
        clicks(alice, 11, 15);

        File dir = new File(root, "plugins/BelreVel/exports");
        File[] csv = dir.listFiles((d, n) -> n.startsWith("Wahl1_") && n.endsWith(".csv"));
        File[] json = dir.listFiles((d, n) -> n.startsWith("Wahl1_") && n.endsWith(".json"));
        assertReceived(alice, "gui-export-done", "file", csv[0].getName());
        assertReceived(alice, "gui-export-done", "file", json[0].getName());

        List<String> lines = Files.readAllLines(csv[0].toPath());
        assertEquals("election_name,election_date,winner,total_votes,rounds,runoff,postal", lines.get(0));
        // The summary row holds the date, winner Bob, 4 votes, 1 round, no runoff and no postal
        // vote. After a blank line comes a ranking with an empty party column and two-decimal
        // percentages (3/4 = 75.00, 1/4 = 25.00).
        assertTrue(lines.get(1).matches("Wahl1,\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d,Bob,4,1,nein,nein"), lines.get(1));
        assertEquals(List.of("", "rank,candidate,party,votes,percentage", "1,Bob,,3,75.00", "2,Carl,,1,25.00"),
                lines.subList(2, 6));
        String text = Files.readString(json[0].toPath());
        for (String part : List.of("\"electionName\": \"Wahl1\"", "\"winner\": \"Bob\"", "\"totalVotes\": 4",
                "\"candidate\": \"Carl\"", "\"percentage\": 75.00")) {
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    @Test
    void historyAfterFinalisedElection() {
        // Beginn und Ende in der Vergangenheit werden angenommen; der nächste Scheduler-Lauf
        // startet die Wahl und schließt sie ab (finalizeElection)
        prepared("Wahl1", -2 * MIN, -MIN, 2, 1);
        // 200 ticks leave room for the scheduler run named above, which both starts and finalises
        // the election.
        server.tick(200);
        assertBroadcast("election-started", "name", "Wahl1");
        assertBroadcast("election-ended", "name", "Wahl1", "winner", "Bob");

        StandInPlayer alice = admin("Alice");
        openAdvanced(alice, "Wahl1");
        // Slot 22 of the advanced menu opens the history; slot 0 is the archived Wahl1, and slot
        // 49 in the details goes back.
        click(alice, 22);
        assertTitle(alice, "gui-history-title");
        assertEquals("Wahl1", itemName(alice, 0));
        assertTrue(lore(alice, 0).contains(msg("gui-history-item-winner", "winner", "Bob")));
        click(alice, 0);
        assertTitle(alice, "gui-history-detail-title", "name", "Wahl1");
        assertEquals(msg("gui-results-entry-name", "rank", "1", "player", "Bob"), itemName(alice, 9));
        click(alice, 49);
        assertTitle(alice, "gui-history-title");
    }

    @Test
    void globalCandidateDirectory() {
        prepared("Wahl1", DAY, 2 * DAY, 2, 1);
        Election w2 = createElection("Wahl2", DAY, 2 * DAY);
        ElectionManager em = plugin.getElectionManager();
        // One vote for Bob in Wahl2, so his total across elections is 2 + 1 = 3, while Carl keeps
        // 1.
        em.castVote(w2, UUID.randomUUID(), em.addCandidate(w2, server.player("Bob").getUniqueId(), "Bob"));

        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl");
        // Slot 15 of the admin main menu opens the directory, which lists each player's elections
        // as "- <name>" lines.
        click(alice, 15);
        assertTitle(alice, "gui-global-players-title");
        List<String> bob = lore(alice, slotOf(alice, "Bob"));
        assertTrue(bob.contains(msg("gui-global-players-votes", "votes", "3")), bob::toString);
        assertTrue(bob.contains("- Wahl1") && bob.contains("- Wahl2"), bob::toString);
        assertTrue(lore(alice, slotOf(alice, "Carl")).contains(msg("gui-global-players-votes", "votes", "1")));
        click(alice, 49);
        assertTitle(alice, "gui-main-title");
    }

    // ---- Hilfen

    /** Wahl mit den Kandidaten Bob und Carl und ihren Stimmen, über den Manager vorbereitet. */
    private Election prepared(String name, long start, long end, int bobVotes, int carlVotes) {
        // Start and end are taken as given; past times are allowed, as
        // historyAfterFinalisedElection shows.
        Election e = createElection(name, start, end);
        ElectionManager em = plugin.getElectionManager();
        Candidate bob = em.addCandidate(e, server.join("Bob").getUniqueId(), "Bob");
        Candidate carl = em.addCandidate(e, server.join("Carl").getUniqueId(), "Carl");
        // The first bobVotes indices vote for Bob, the rest for Carl. Each vote uses a random UUID
        // as a distinct voter. With 2 and 1: i = 0 and 1 go to Bob, i = 2 to Carl.
        for (int i = 0; i < bobVotes + carlVotes; i++) {
            em.castVote(e, UUID.randomUUID(), i < bobVotes ? bob : carl);
        }
        return election(name);
    }

    /** /wahl → Wahlen → Erstellen, dann den Namen in den Chat. */
    private void beginGuiCreation(StandInPlayer p, String name) {
        cmd(p, "/wahl");
        // Slot 11 opens the elections list, and slot 49 there starts a creation by chat prompt.
        clicks(p, 11, 49);
        assertReceived(p, "prompt-election-name");
        chat(p, name);
    }

    /** /wahl → Wahlen → Klick auf die Wahl. */
    private void openElection(StandInPlayer p, String name) {
        cmd(p, "/wahl");
        click(p, 11);
        // The election's slot is found by item name, because its position in the list is not
        // fixed.
        click(p, slotOf(p, name));
        assertTitle(p, "gui-admin-title", "name", name);
    }

    private void openAdvanced(StandInPlayer p, String name) {
        openElection(p, name);
        clicks(p, 10, 22);
        assertTitle(p, "gui-advanced-title", "name", name);
    }

    private void clicks(StandInPlayer p, int... slots) {
        for (int slot : slots) {
            click(p, slot);
        }
    }

    private int slotOf(StandInPlayer p, String name) {
        // Scans every slot of the open inventory and returns the first whose item name matches
        // exactly. It returns -1 when none matches, which the tests use to assert an item is gone.
        return IntStream.range(0, p.openInventory().getSize()).filter(s -> name.equals(itemName(p, s)))
                .findFirst().orElse(-1);
    }

    private List<String> lore(StandInPlayer p, int slot) {
        // Color codes are stripped so lore compares against the uncolored message texts.
        return item(p, slot).getItemMeta().getLore().stream().map(ChatColor::stripColor).toList();
    }

    /** Gewähltes Datum im offenen Zeit-Picker (Vorschau in Slot 22). */
    private String preview(StandInPlayer p) {
        // Formats the preview label with an empty date and removes it from the item name, leaving
        // only the date text.
        return itemName(p, 22).replace(msg("gui-datetime-preview", "date", ""), "");
    }

    private String date(long millis) {
        return fmt.format(new Date(millis));
    }

    private long count(StandInPlayer p, String key, String... kv) {
        String text = msg(key, kv);
        // Substring match, so the chat prefix in front of each message does not matter.
        return p.messages().stream().filter(m -> m.contains(text)).count();
    }

    private void assertBroadcast(String key, String... kv) {
        String text = msg(key, kv);
        // The failure text is built only when the assertion fails, and it lists every broadcast
        // received.
        assertTrue(server.broadcasts().stream().anyMatch(b -> b.contains(text)),
                () -> "Rundruf erwartet: " + text + "\nErhalten: " + server.broadcasts());
    }

    private int rows(String table) throws Exception {
        // Opens the plugin's SQLite file directly and counts all rows of the named table.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/BelreVel/belrevel.db"));
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }
}
