/*
 * Exercises what the scheduler does once a voting round's end has passed: finish with a winner,
 * open another round, open a runoff, drop a candidate, and update party statistics. Each scenario
 * creates an election whose voting window already lies in the past, adds joined players as
 * candidates, and casts votes with random voter ids directly through ElectionManager. Then 200
 * ticks let the periodic task run once. For later rounds, endRound backdates end_time in the
 * database before ticking again. Results are re-read by name after each tick.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.Party;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Regeln am Ende eines Wahlgangs (Mehrheit, weitere Runde, Stichwahl, Kandidaten, Parteizahlen). */
class RoundRulesTest extends PluginTestBase {

    /**
     * Candidates are picked by index, so closedElection accepts at most three vote counts; a
     * fourth would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = {"Anna", "Ben", "Carl"};

    private ElectionManager em() {
        return plugin.getElectionManager();
    }

    /** Wahl, deren Abstimmung schon vorbei ist; Kandidaten Anna, Ben, Carl … mit den angegebenen Stimmen. */
    private Election closedElection(String name, int... votes) {
        // Start two minutes ago, end one minute ago. The at() format drops the seconds, which only
        // moves the times earlier. At 12:30:40, for example, the end becomes 12:29, still in the
        // past, so the first scheduler run treats the election as due.
        createElection(name, -120_000, -60_000);
        for (int i = 0; i < votes.length; i++) {
            // The player joins before the console command adds them as a candidate by name.
            server.join(NAMES[i]);
            cmd(server.console(), "/wahl kandidat hinzufügen " + name + " " + NAMES[i]);
        }
        for (int i = 0; i < votes.length; i++) {
            vote(name, NAMES[i], votes[i]);
        }
        return election(name);
    }

    /**
     * Each vote uses a fresh random UUID, so every call counts as a different voter. VotingTest
     * shows that a second vote from the same id is refused.
     */
    private void vote(String election, String candidate, int times) {
        Election e = election(election);
        for (int v = 0; v < times; v++) {
            em().castVote(e, UUID.randomUUID(), candidate(e, candidate));
        }
    }

    /**
     * Exact, case-sensitive name match; gives null when no candidate matches.
     */
    private static Candidate candidate(Election e, String name) {
        return e.getCandidates().stream().filter(c -> c.getPlayerName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Sorted so the assertions can compare with alphabetical List.of values, whatever order
     * getCandidates returns.
     */
    private static List<String> names(Election e) {
        return e.getCandidates().stream().map(Candidate::getPlayerName).sorted().collect(Collectors.toList());
    }

    /** Lässt die laufende Runde jetzt enden und den Scheduler einmal laufen. */
    private void endRound(String name) throws Exception {
        // Setting end_time to one second ago makes the running round due. The 200 ticks are one
        // scheduler interval, as SchedulerTest's 199/200-tick check shows.
        plugin.getDatabaseManager().updateElectionLong(election(name).getId(), "end_time",
                System.currentTimeMillis() - 1000);
        server.tick(200);
    }

    /** Admin-Weg zur Ergebnisseite: /wahl → Wahlen → Wahl → Bearbeiten → Erweitert → Ergebnisse. */
    private void openResults(StandInPlayer admin, String name) {
        // The slot numbers are fixed menu positions. 11 opens the election list, the matching name
        // among the first 45 slots opens the election, and then 10, 22 and 14 step through edit,
        // advanced and results. If no slot matches, nothing is clicked and the title check at the
        // end fails.
        cmd(admin, "/wahl");
        click(admin, 11);
        for (int slot = 0; slot < 45; slot++) {
            if (name.equals(itemName(admin, slot))) {
                click(admin, slot);
                break;
            }
        }
        click(admin, 10);
        click(admin, 22);
        click(admin, 14);
        assertTitle(admin, "gui-results-title", "name", name);
    }

    private String lore(StandInPlayer p, int slot) {
        // Lore lines are joined with newlines and colour codes are stripped, so endsWith checks
        // the text of the last line.
        return ChatColor.stripColor(String.join("\n", item(p, slot).getItemMeta().getLore()));
    }

    @Test
    void majorityEndsAtOnceAndNoVotesEndWithoutWinner() {
        StandInPlayer admin = admin("Admin");
        // Mehrheit erreicht: beendet, obwohl weitere Runden möglich wären
        Election e = closedElection("Mehrheit", 2, 1);
        em().setMultiRoundEnabled(e, true);
        em().setMaxRounds(e, 3);
        // Niemand wählt: beendet ohne Gewinner
        closedElection("Leer", 0, 0);

        // A single scheduler run must handle both due elections.
        server.tick(200);
        assertEquals(ElectionStatus.ENDED, election("Mehrheit").getStatus());
        assertEquals(1, election("Mehrheit").getCurrentRound());
        assertReceived(admin, "election-ended", "name", "Mehrheit", "winner", "Anna");
        assertEquals(ElectionStatus.ENDED, election("Leer").getStatus());
        assertReceived(admin, "election-ended-no-votes", "name", "Leer");
        // The history record of an election without votes carries an empty winner name, not null.
        assertEquals("", em().getHistory(10).stream()
                .filter(r -> r.getElectionName().equals("Leer")).findFirst().orElseThrow().getWinnerName());

        openResults(admin, "Mehrheit");
        // Result entries start at slot 9: Anna's shows elected, Ben's in slot 10 shows not
        // elected.
        assertTrue(lore(admin, 9).endsWith(msg("gui-results-entry-elected")));
        assertTrue(lore(admin, 10).endsWith(msg("gui-results-entry-not-elected")));
    }

    @Test
    void noMajorityStartsNewRoundUntilMaxRounds() throws Exception {
        StandInPlayer wanda = server.join("Wanda");
        // Anna 2, Ben 2, Carl 1. With Wanda's vote Carl also has 2, so each holds 2 of 6 votes,
        // about 33 %. That is below the 60 % set below, so round 2 must start.
        Election e = closedElection("Rat", 2, 2, 1);
        // Wanda votes under her real id so the test can later show that she may vote again in
        // round 2.
        em().castVote(e, wanda.getUniqueId(), candidate(e, "Carl"));
        em().setMultiRoundEnabled(e, true);
        em().setMaxRounds(e, 2);
        em().setRequiredMajority(e, 0.6);

        server.tick(200);
        Election round2 = election("Rat");
        assertReceived(wanda, "round-started", "name", "Rat", "round", "2");
        assertEquals(ElectionStatus.ACTIVE, round2.getStatus());
        assertEquals(2, round2.getCurrentRound());
        assertEquals(0, round2.getTotalVotes());
        // All three candidates stay because keepCandidates is not turned off here; compare
        // lastPlacedLeavesOnlyWhenCandidatesAreNotKept.
        assertEquals(List.of("Anna", "Ben", "Carl"), names(round2));
        // The new round must run until at least about an hour from now.
        assertTrue(round2.getEndTime() > System.currentTimeMillis() + 59 * 60_000L);
        // Stimmen gelöscht: wer schon gewählt hat, darf erneut wählen
        cmd(wanda, "/wahl abstimmen Rat Anna");
        assertReceived(wanda, "vote-cast", "candidate", "Anna");

        // Letzte Runde ohne Mehrheit (Anna 2 von 5 < 60 %): trotzdem beendet
        vote("Rat", "Anna", 1);
        vote("Rat", "Ben", 1);
        vote("Rat", "Carl", 1);
        endRound("Rat");
        assertEquals(ElectionStatus.ENDED, election("Rat").getStatus());
        assertReceived(wanda, "election-ended", "name", "Rat", "winner", "Anna");
        // getHistory(1).get(0) is the latest record, and it must count both rounds.
        assertEquals(2, em().getHistory(1).get(0).getRounds());
    }

    @Test
    void runoffKeepsTopTwo() throws Exception {
        StandInPlayer bob = server.join("Bob");
        // Anna and Ben tie at 2 ahead of Carl's 1. With runoff enabled, and multi-round never
        // turned on, round 2 is a runoff between the top two.
        Election e = closedElection("Stich", 2, 2, 1);
        em().setRunoffEnabled(e, true);

        server.tick(200);
        Election runoff = election("Stich");
        assertReceived(bob, "runoff-started", "name", "Stich", "round", "2");
        assertTrue(runoff.isRunoff());
        assertEquals(List.of("Anna", "Ben"), names(runoff));

        // Nach der Stichwahl gibt es keine weitere Runde
        vote("Stich", "Ben", 1);
        endRound("Stich");
        assertEquals(ElectionStatus.ENDED, election("Stich").getStatus());
        assertReceived(bob, "election-ended", "name", "Stich", "winner", "Ben");
        assertTrue(em().getHistory(1).get(0).hadRunoff());
    }

    @Test
    void lastPlacedLeavesOnlyWhenCandidatesAreNotKept() {
        // Both elections have the same 2-2-1 split and differ only in keepCandidates. Carl, the
        // last placed, must leave "Ohne" in round 2 but stay in "Mit".
        Election off = closedElection("Ohne", 2, 2, 1);
        Election on = closedElection("Mit", 2, 2, 1);
        for (Election e : List.of(off, on)) {
            em().setMultiRoundEnabled(e, true);
            em().setMaxRounds(e, 3);
        }
        em().setKeepCandidates(off, false);

        server.tick(200);
        assertEquals(2, election("Ohne").getCurrentRound());
        assertEquals(List.of("Anna", "Ben"), names(election("Ohne")));
        assertEquals(2, election("Mit").getCurrentRound());
        assertEquals(List.of("Anna", "Ben", "Carl"), names(election("Mit")));
    }

    @Test
    void finalisedElectionCountsPartyCandidaciesAndWins() {
        StandInPlayer anna = server.join("Anna");
        StandInPlayer ben = server.join("Ben");
        Party red = plugin.getPartyManager().createParty("Rot", "ROT", ChatColor.RED, "", "",
                Material.WHITE_BANNER, anna.getUniqueId(), "Anna");
        Party blue = plugin.getPartyManager().createParty("Blau", "BLAU", ChatColor.BLUE, "", "",
                Material.WHITE_BANNER, ben.getUniqueId(), "Ben");
        // Anna 2, Ben 1, Carl 0; Carl stays without a party.
        Election first = closedElection("Erste", 2, 1, 0);
        em().setCandidateParty(candidate(first, "Anna"), red.getId());
        em().setCandidateParty(candidate(first, "Ben"), blue.getId());
        // "Zweite" has only Anna, with zero votes, and she is linked to Rot there too.
        em().setCandidateParty(candidate(closedElection("Zweite", 0), "Anna"), red.getId());

        // Erste: Anna (Rot) gewinnt vor Ben (Blau) und Carl (parteilos); Zweite: niemand wählt, also kein Sieg
        server.tick(200);
        assertEquals(ElectionStatus.ENDED, election("Zweite").getStatus());
        Party r = plugin.getPartyManager().getPartyById(red.getId());
        Party b = plugin.getPartyManager().getPartyById(blue.getId());
        // Rot: 1 win (Erste) and 2 candidacies (Erste and Zweite). Blau: no win and 1 candidacy. A
        // candidacy counts even when the election ends without votes.
        assertEquals(List.of(1, 2), List.of(r.getWonElections(), r.getCandidacies()));
        assertEquals(List.of(0, 1), List.of(b.getWonElections(), b.getCandidacies()));

        cmd(anna, "/partei info Rot");
        assertTitle(anna, "gui-party-profile-title", "name", "Rot");
        // Slot 24 of the party profile lists won elections, then candidacies.
        assertEquals(msg("gui-party-profile-stats-won", "won", "1") + "\n"
                + msg("gui-party-profile-stats-candidacies", "candidacies", "2"), lore(anna, 24));
    }
}
