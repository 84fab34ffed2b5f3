/*
 * Advances server ticks and checks the changes the plugin's timed tasks make. These are a
 * scheduled campaign start, voting start from pending or campaign, finalisation with history, the
 * action-bar and sidebar countdown, chat reminders and invite cleanup. Elections are set up
 * through the console command or ElectionManager, and timestamps are placed relative to the real
 * clock. Tick counts are chosen to land just before or exactly on a task interval: 200 ticks for
 * the election run, 20 for the countdown and 1200 for invite cleanup. Broadcasts and player
 * messages are then matched against localized texts.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.Party;

import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInScoreboard;
import org.junit.jupiter.api.Test;

/** Die zeitgesteuerten Aufgaben, wie der Server sie im Takt ausführt. */
class SchedulerTest extends PluginTestBase {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;

    private ElectionManager em() {
        return plugin.getElectionManager();
    }

    /**
     * Counts every broadcast containing the localized text, so a reminder sent twice would give 2.
     */
    private long count(String key, String... kv) {
        String text = msg(key, kv);
        return server.broadcasts().stream().filter(b -> b.contains(text)).count();
    }

    @Test
    void timedCampaignStartOpensCampaignAtFirstSchedulerRun() {
        StandInPlayer bob = server.join("Bob");
        Election e = createElection("Herbst", HOUR, 2 * HOUR);
        // Voting starts in an hour, but the campaign start is set one second in the past.
        em().setCampaignStart(e, System.currentTimeMillis() - 1000);

        // Erster Lauf erst nach einem Intervall (10 s = 200 Ticks)
        server.tick(199);
        assertEquals(ElectionStatus.PENDING, election("Herbst").getStatus());
        server.tick(1);
        assertEquals(ElectionStatus.CAMPAIGN, election("Herbst").getStatus());
        assertReceived(bob, "campaign-started", "name", "Herbst");
    }

    @Test
    void dueElectionsStartVotingFromPendingAndCampaign() {
        StandInPlayer bob = server.join("Bob");
        server.join("Anna");
        // Voting began a minute ago while the election is still PENDING.
        Election pending = createElection("Fruehling", -60_000, HOUR);
        cmd(server.console(), "/wahl kandidat hinzufügen Fruehling Anna");
        // The postal vote is cast before voting starts and must appear in the candidate's count
        // once voting opens.
        em().castPostalVote(pending, UUID.randomUUID(), election("Fruehling").getCandidates().get(0));
        // "Sommer" goes through startCampaign, so one election covers the PENDING path and one the
        // CAMPAIGN path.
        em().startCampaign(createElection("Sommer", -60_000, HOUR));

        server.tick(200);
        for (String name : List.of("Fruehling", "Sommer")) {
            assertEquals(ElectionStatus.ACTIVE, election(name).getStatus());
            assertReceived(bob, "election-started", "name", name);
        }
        // Briefwahlstimmen werden beim Start gezählt
        assertEquals(1, election("Fruehling").getCandidates().get(0).getVotes());
    }

    @Test
    void dueElectionIsFinalisedWithWinnerAndHistory() {
        StandInPlayer bob = server.join("Bob");
        server.join("Anna");
        server.join("Ben");
        createElection("Winter", -120_000, -60_000);
        cmd(server.console(), "/wahl kandidat hinzufügen Winter Anna");
        cmd(server.console(), "/wahl kandidat hinzufügen Winter Ben");
        Election e = election("Winter");
        for (int i = 0; i < 3; i++) {
            // Voters 0 and 1 choose the first candidate and voter 2 the second, so the split is 2
            // to 1.
            em().castVote(e, UUID.randomUUID(), e.getCandidates().get(i == 2 ? 1 : 0));
        }

        server.tick(200);
        assertEquals(ElectionStatus.ENDED, election("Winter").getStatus());
        // The winner is read from the first candidate rather than hard-coded, so it follows the
        // order getCandidates returns.
        String winner = e.getCandidates().get(0).getPlayerName();
        assertReceived(bob, "election-ended", "name", "Winter", "winner", winner);
        ElectionRecord record = em().getHistory(10).get(0);
        assertEquals("Winter", record.getElectionName());
        assertEquals(winner, record.getWinnerName());
        // The record keeps all 3 votes and one entry per candidate.
        assertEquals(3, record.getTotalVotes());
        assertEquals(2, record.getEntries().size());
    }

    @Test
    void countdownShowsNextEventAndRestoresMainScoreboard() {
        StandInPlayer bob = server.join("Bob");
        createElection("Herbst", HOUR, 2 * HOUR);

        // Eine nur angesetzte Wahl zeigt keinen Countdown
        server.tick(20);
        assertNull(bob.actionBar());

        em().startCampaign(election("Herbst"));
        server.tick(20);
        // "time" is passed empty, so only the fixed text before the remaining time is compared;
        // the remaining time changes with the clock.
        assertTrue(bob.actionBar().startsWith(msg("countdown-until-start", "name", "Herbst", "time", "")));
        List<String> sidebar = ((StandInScoreboard) bob.getScoreboard()).sidebarLines();
        assertEquals("Sidebar: " + msg("countdown-scoreboard-title"), sidebar.get(0));
        assertEquals(List.of("Herbst", msg("countdown-scoreboard-campaign")),
                List.of(sidebar.get(1).trim(), sidebar.get(2).trim()));

        cmd(server.console(), "/wahl start Herbst");
        server.tick(20);
        assertTrue(bob.actionBar().startsWith(msg("countdown-until-end", "name", "Herbst", "time", "")));
        assertTrue(((StandInScoreboard) bob.getScoreboard()).sidebarLines()
                .contains("  " + msg("countdown-scoreboard-voting")));

        cmd(server.console(), "/wahl beenden Herbst");
        server.tick(20);
        // With no election left to count down to, the player must get back the very same main
        // scoreboard instance.
        assertSame(server.getMainScoreboard(), bob.getScoreboard());
    }

    @Test
    void chatReminderIsBroadcastOnceWhenItsSecondIsReached() {
        server.join("Bob");
        long now = System.currentTimeMillis();
        // Restzeit bei der ersten Anzeige: 60 s (Stufe 60 aus chat-reminders: [600, 60, 10])
        Election e = em().createElection("Blitz", now - 60_000, now + 60_950);
        // Voting is started directly through the manager, not by a scheduler run.
        em().startElection(e);

        server.tick(20);
        assertEquals(1, count("countdown-reminder-end", "name", "Blitz", "time", "1m 00s"));
        // A second countdown run within the same step must not repeat the reminder.
        server.tick(20);
        assertEquals(1, count("countdown-reminder-end", "name", "Blitz", "time", "1m 00s"));
        // The 600-second step had already passed when voting started, so no reminder is sent for
        // it.
        assertEquals(0, count("countdown-reminder-end", "name", "Blitz", "time", "10m 00s"));
    }

    @Test
    void expiredInvitesAreDeletedAfterOneMinute() throws Exception {
        StandInPlayer anna = server.join("Anna");
        UUID bob = server.join("Bob").getUniqueId();
        UUID carl = server.join("Carl").getUniqueId();
        Party party = plugin.getPartyManager().createParty("Rot", "ROT", ChatColor.RED, "", "",
                Material.WHITE_BANNER, anna.getUniqueId(), "Anna");
        // Bob's invite is written straight into the database with -1000 as its last argument.
        // Carl's goes through the regular invite call and must survive the cleanup.
        plugin.getDatabaseManager().createInvite(party.getId(), bob, "Bob", anna.getUniqueId(), -1000);
        plugin.getPartyManager().invite(party, carl, "Carl", anna.getUniqueId());

        // 1199 ticks is one short of 1200, one minute at 20 ticks per second, so Bob's invite must
        // still exist until the next tick.
        server.tick(1199);
        assertTrue(plugin.getPartyManager().hasInvite(party.getId(), bob));
        server.tick(1);
        assertFalse(plugin.getPartyManager().hasInvite(party.getId(), bob));
        assertTrue(plugin.getPartyManager().hasInvite(party.getId(), carl));
    }
}
