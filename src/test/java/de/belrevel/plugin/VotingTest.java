/*
 * Covers casting votes through both the command and the menus. The player overview routes a click
 * by the election's phase. In-person votes count at once, while postal votes are recorded
 * separately and reach candidate counts only through syncVoteCounts. The tests check refusals for
 * a second vote, for voting outside the active phase (also when a menu was opened before the phase
 * changed), for a postal voter voting again in person, and for console senders. Elections are
 * created an hour ahead and moved through phases directly with ElectionManager. Menu items are
 * found by display name rather than by fixed slots.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Wählen: Wahl-Übersicht für Spieler, Stimmabgabe vor Ort, Briefwahl und ihre Regeln. */
class VotingTest extends PluginTestBase {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    private ElectionManager em() {
        return plugin.getElectionManager();
    }

    /** Wahl in der Zukunft mit den gegebenen Spielern als Kandidaten. */
    private Election electionWith(String name, StandInPlayer... candidates) {
        // Starts in an hour and ends in two, so the election stays PENDING unless a test moves it
        // on through the manager.
        Election e = createElection(name, HOUR, 2 * HOUR);
        for (StandInPlayer c : candidates) {
            em().addCandidate(e, c.getUniqueId(), c.getName());
        }
        return e;
    }

    private Candidate candidate(String election, String player) {
        // Throws NoSuchElementException if no candidate has exactly that name.
        return election(election).getCandidates().stream()
                .filter(c -> c.getPlayerName().equals(player)).findFirst().orElseThrow();
    }

    /** Slot des Gegenstands mit diesem Namen im offenen Menü. */
    private int slotOf(StandInPlayer p, String name) {
        // Scans the whole open inventory. If nothing matches, the error message includes a dump of
        // the menu.
        for (int i = 0; i < p.openInventory().getSize(); i++) {
            if (name.equals(itemName(p, i))) {
                return i;
            }
        }
        throw new AssertionError(name + " nicht im Menü:\n" + menu(p));
    }

    /** Briefwahl jetzt geöffnet (bis in einer Stunde). */
    private void openPostal(Election e, boolean changeable) {
        // Opens the postal window from one minute ago to an hour ahead, while regular voting is
        // still an hour away.
        em().setPostalEnabled(e, true);
        em().setPostalStart(e, System.currentTimeMillis() - 60_000);
        em().setPostalEnd(e, System.currentTimeMillis() + HOUR);
        em().setPostalChangeable(e, changeable);
    }

    @Test
    void playerHubRoutesClicksByStatus() {
        StandInPlayer bob = server.join("Bob");
        // One election per phase (campaign, active, ended), plus "Bald", which is left pending.
        em().startCampaign(electionWith("Kampagne", bob));
        em().startElection(electionWith("Offen", bob));
        em().endElection(electionWith("Vorbei", bob));
        electionWith("Bald", bob);
        // Alice joins after setup and is not a candidate, so she sees the player overview.
        StandInPlayer alice = server.join("Alice");

        cmd(alice, "/wahl");
        assertTitle(alice, "gui-player-main-title");
        // A pending election refuses the click and the overview stays open.
        click(alice, slotOf(alice, "Bald"));
        assertReceived(alice, "vote-invalid-time");
        assertTitle(alice, "gui-player-main-title");

        click(alice, slotOf(alice, "Kampagne"));
        assertTitle(alice, "gui-candidates-title", "name", "Kampagne");
        // The next lookup finds "Offen" there, so slot 49 leads back to the overview.
        click(alice, 49);
        click(alice, slotOf(alice, "Offen"));
        assertTitle(alice, "gui-vote-title", "name", "Offen");
        // The overview is reopened by command, since the vote menu is still open.
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Vorbei"));
        assertTitle(alice, "gui-list-player-title", "name", "Vorbei");
    }

    @Test
    void voteInPersonByCommandAndByMenu() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        em().startElection(electionWith("Wahl1", bob, carl));
        StandInPlayer alice = server.join("Alice");
        StandInPlayer dora = server.join("Dora");

        // Befehl, Kandidatenname ohne Beachtung der Groß-/Kleinschreibung
        cmd(alice, "/wahl abstimmen Wahl1 bOB");
        // The confirmation uses the stored name "Bob", not the typed "bOB".
        assertReceived(alice, "vote-cast", "candidate", "Bob");
        assertTrue(em().hasVoted(election("Wahl1"), alice.getUniqueId()));
        assertEquals(1, candidate("Wahl1", "Bob").getVotes());

        // Menü: Übersicht → aktive Wahl → Kopf anklicken
        cmd(dora, "/wahl");
        click(dora, slotOf(dora, "Wahl1"));
        click(dora, slotOf(dora, "Carl"));
        assertReceived(dora, "vote-cast", "candidate", "Carl");
        // The menu closes after a successful vote.
        assertNull(dora.openInventory());
        assertEquals(1, candidate("Wahl1", "Carl").getVotes());
        // Turnout counts both voters: the one by command and the one by menu.
        assertEquals(2, em().getTurnout(election("Wahl1")));
    }

    @Test
    void postalVoteWhileWindowOpen() {
        StandInPlayer bob = server.join("Bob");
        openPostal(electionWith("Brief", bob), false);
        StandInPlayer alice = server.join("Alice");

        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Brief"));
        // During the postal window, before voting is active, the overview still opens the ballot,
        // and the click records a postal vote.
        assertTitle(alice, "gui-vote-title", "name", "Brief");
        click(alice, slotOf(alice, "Bob"));

        assertReceived(alice, "postal-vote-cast", "candidate", "Bob");
        Election e = election("Brief");
        assertEquals(1, em().countPostalVotes(e));
        assertTrue(em().hasVoted(e, alice.getUniqueId()));
        // In candidates.votes erst nach dem Abgleich
        assertEquals(0, candidate("Brief", "Bob").getVotes());
        // syncVoteCounts folds the postal vote into the candidate's count.
        em().syncVoteCounts(e);
        assertEquals(1, candidate("Brief", "Bob").getVotes());
    }

    @Test
    void secondVoteIsRefusedByCommandAndByMenu() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        em().startElection(electionWith("Wahl1", bob, carl));
        StandInPlayer alice = server.join("Alice");
        cmd(alice, "/wahl abstimmen Wahl1 Bob");

        // Messages are cleared so the refusal checked next must come from this attempt.
        alice.clearMessages();
        cmd(alice, "/wahl abstimmen Wahl1 Carl");
        assertReceived(alice, "vote-already-cast");

        alice.clearMessages();
        cmd(alice, "/wahl abstimmen Wahl1");
        // The ballot marks the player as having already voted, but a click is still refused with a
        // message.
        assertTrue(menu(alice).contains(msg("gui-vote-already-voted")));
        click(alice, slotOf(alice, "Carl"));
        assertReceived(alice, "vote-already-cast");

        assertEquals(1, candidate("Wahl1", "Bob").getVotes());
        assertEquals(0, candidate("Wahl1", "Carl").getVotes());
        // Only the first vote counts.
        assertEquals(1, em().getTurnout(election("Wahl1")));
    }

    @Test
    void noVoteOutsideActivePhase() {
        StandInPlayer bob = server.join("Bob");
        electionWith("Wahl1", bob);
        StandInPlayer alice = server.join("Alice");

        // Befehl bei noch nicht begonnener Wahl
        cmd(alice, "/wahl abstimmen Wahl1 Bob");
        assertReceived(alice, "vote-invalid-time");

        // Programmseite während der Wahl geöffnet, Wahl inzwischen beendet
        em().startCampaign(election("Wahl1"));
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Wahl1"));
        em().startElection(election("Wahl1"));
        // A right click opens the program page instead of voting. Voting became active only after
        // the menu was opened.
        click(alice, slotOf(alice, "Bob"), ClickType.RIGHT);
        assertTitle(alice, "gui-program-title", "player", "Bob");
        // Stimmzettel während der Wahl geöffnet, Wahl inzwischen beendet
        StandInPlayer dora = server.join("Dora");
        cmd(dora, "/wahl abstimmen Wahl1");
        cmd(server.console(), "/wahl beenden Wahl1");
        alice.clearMessages();
        // Slot 24 of the program page is a vote action. Clicking it after the election ended must
        // be refused.
        click(alice, 24);
        assertReceived(alice, "vote-invalid-time");
        // Dora's ballot was opened while voting was active; clicking it after the end is refused
        // too.
        click(dora, slotOf(dora, "Bob"));
        assertReceived(dora, "vote-invalid-time");

        assertFalse(em().hasVoted(election("Wahl1"), alice.getUniqueId()));
        assertFalse(em().hasVoted(election("Wahl1"), dora.getUniqueId()));
        assertEquals(0, candidate("Wahl1", "Bob").getVotes());
    }

    @Test
    void postalVoteChangeDependsOnSetting() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        Election e = electionWith("Brief", bob, carl);
        // Changing the postal vote is allowed at first.
        openPostal(e, true);
        StandInPlayer alice = server.join("Alice");
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Brief"));
        // First postal vote, for Bob.
        click(alice, slotOf(alice, "Bob"));

        // Änderbar: Stimme wird auf Carl umgelegt
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Brief"));
        click(alice, slotOf(alice, "Carl"));
        assertReceived(alice, "postal-vote-changed", "candidate", "Carl");
        em().syncVoteCounts(e);
        assertEquals(0, candidate("Brief", "Bob").getVotes());
        assertEquals(1, candidate("Brief", "Carl").getVotes());

        // Nicht änderbar: abgelehnt, Stimme bleibt bei Carl
        em().setPostalChangeable(e, false);
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Brief"));
        assertTrue(menu(alice).contains(msg("gui-vote-already-voted")));
        click(alice, slotOf(alice, "Bob"));
        assertReceived(alice, "postal-already-voted");
        em().syncVoteCounts(e);
        assertEquals(0, candidate("Brief", "Bob").getVotes());
        // There is still exactly one postal vote for Alice.
        assertEquals(1, em().countPostalVotes(e));
    }

    @Test
    void postalVoterCannotVoteAgainInPerson() {
        StandInPlayer bob = server.join("Bob");
        openPostal(electionWith("Brief", bob), false);
        StandInPlayer alice = server.join("Alice");
        cmd(alice, "/wahl");
        click(alice, slotOf(alice, "Brief"));
        click(alice, slotOf(alice, "Bob"));

        // Voting starts while Alice already has a postal vote. The in-person attempt must be
        // refused, and turnout counts her once.
        cmd(server.console(), "/wahl start Brief");
        alice.clearMessages();
        cmd(alice, "/wahl abstimmen Brief Bob");
        assertReceived(alice, "vote-already-cast");
        assertEquals(1, em().getTurnout(election("Brief")));
    }

    @Test
    void voteCommandRejectsUnknownCandidateAndConsole() {
        StandInPlayer bob = server.join("Bob");
        em().startElection(electionWith("Wahl1", bob));
        StandInPlayer alice = server.join("Alice");

        // The candidate name does not match anyone, so the command fails with candidate-not-found.
        cmd(alice, "/wahl abstimmen Wahl1 Niemand");
        assertReceived(alice, "candidate-not-found");
        // The console is not a player, so it gets player-only.
        cmd(server.console(), "/wahl abstimmen Wahl1 Bob");
        assertReceived(server.console(), "player-only");

        // Neither attempt counts toward turnout.
        assertEquals(0, em().getTurnout(election("Wahl1")));
    }
}
