/*
 * Drives the campaign phase through the player menus. campaignWith registers candidates on an
 * election named Wahl1 through the ElectionManager and starts its campaign. The tests then act
 * like players with commands, slot clicks and chat lines, and check menu titles, item texts and
 * the candidate fields the manager stores. openOverview and openMyCampaign chain the same clicks,
 * so each later step starts from a known menu. Expected texts are built from message keys with
 * placeholders rather than literal strings.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.ElectionManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Party;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Wahlkampf: Kandidatenübersicht, Programm lesen, eigener Wahlkampf. */
class CampaignTest extends PluginTestBase {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long HOUR = 3_600_000L;

    private ElectionManager em() {
        return plugin.getElectionManager();
    }

    /** Wahl „Wahl1“ im Wahlkampf mit den gegebenen Spielern als Kandidaten. */
    private Election campaignWith(StandInPlayer... candidates) {
        // Starts one hour ahead and ends two hours ahead. Candidates are registered before
        // startCampaign switches the election into its campaign.
        Election e = createElection("Wahl1", HOUR, 2 * HOUR);
        for (StandInPlayer c : candidates) {
            em().addCandidate(e, c.getUniqueId(), c.getName());
        }
        em().startCampaign(e);
        // Looks the election up again by name rather than returning e, so the caller sees the
        // record after the campaign start.
        return election("Wahl1");
    }

    /**
     * Reads from a fresh lookup each call, so values set through the manager since the last call
     * show up. The name must match exactly, and orElseThrow fails the test when no candidate
     * matches.
     */
    private Candidate candidate(String player) {
        return election("Wahl1").getCandidates().stream()
                .filter(c -> c.getPlayerName().equals(player)).findFirst().orElseThrow();
    }

    /** Öffnet über /wahl die Kandidatenübersicht der (einzigen) Wahl. */
    private void openOverview(StandInPlayer p) {
        // From /wahl, slot 0 holds the only election, and clicking it opens its candidate
        // overview.
        cmd(p, "/wahl");
        click(p, 0);
        assertTitle(p, "gui-candidates-title", "name", "Wahl1");
    }

    /** Kandidat öffnet über die Übersicht sein Wahlkampf-Menü. */
    private void openMyCampaign(StandInPlayer p) {
        openOverview(p);
        // Slot 53 holds the "Mein Wahlkampf" button, which candidates see and others do not (see
        // candidateOverviewShowsCandidates).
        click(p, 53);
        assertTitle(p, "gui-mycampaign-title", "name", "Wahl1");
    }

    @Test
    void candidateOverviewShowsCandidates() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        campaignWith(bob, carl);
        em().setCandidateProgramSlogan(candidate("Bob"), "Mehr Brücken");
        StandInPlayer alice = server.join("Alice");

        openOverview(alice);
        String menu = menu(alice);
        // menu() puts an item's material and name first and joins its lore lines with " | ". Bob's
        // entry is checked for no party, the slogan set above and a vote count of 0.
        assertTrue(menu.contains("PLAYER_HEAD Bob | " + msg("gui-candidate-party", "party",
                msg("gui-candidate-party-none")) + " | " + msg("gui-candidate-slogan", "slogan", "Mehr Brücken")
                + " | " + msg("gui-candidate-votes", "votes", "0")), menu);
        assertTrue(menu.contains("PLAYER_HEAD Carl"), menu);
        // During the campaign the candidate items carry no vote prompt.
        assertFalse(menu.contains(msg("gui-candidate-click-vote")), menu);
        // For a non-candidate the "Mein Wahlkampf" slot stays empty.
        assertNull(item(alice, 53));

        // Nur Kandidaten sehen „Mein Wahlkampf“
        openOverview(bob);
        assertEquals(msg("gui-mycampaign-title", "name", "Wahl1"), itemName(bob, 53));

        // Slot 49 in the overview leads back to the player main menu.
        click(alice, 49);
        assertTitle(alice, "gui-player-main-title");
    }

    @Test
    void readCandidateProgram() {
        StandInPlayer bob = server.join("Bob");
        campaignWith(bob);
        Candidate c = candidate("Bob");
        em().setCandidateProgramTitle(c, "Zukunft");
        em().setCandidateOffice(c, "Bürgermeister");
        // "|" separates paragraphs. "Neue Wege für alle Bürger und Bürgerinnen" would be 41
        // characters, more than 40, so the line breaks before "Bürgerinnen", as the check further
        // down expects.
        em().setCandidateProgramText(c, "Neue Wege für alle Bürger und Bürgerinnen der Stadt|Zweiter Absatz");
        StandInPlayer alice = server.join("Alice");

        openOverview(alice);
        click(alice, 0);
        assertTitle(alice, "gui-program-title", "player", "Bob");
        assertEquals(msg("gui-program-header", "title", "Zukunft"), itemName(alice, 4));
        String menu = menu(alice);
        assertTrue(menu.contains(msg("gui-candidate-office", "office", "Bürgermeister")), menu);
        // No slogan was set, so slot 20 shows its label followed by the "none" text.
        assertTrue(menu.contains("20 NAME_TAG " + msg("gui-program-slogan-label") + " | "
                + msg("gui-program-none")), menu);
        // Absätze an „|“ getrennt, Zeilen nach 40 Zeichen umbrochen
        assertTrue(menu.contains(" | Neue Wege für alle Bürger und | Bürgerinnen der Stadt | Zweiter Absatz"), menu);
        assertNull(item(alice, 24));

        // Slot 40 in the program view returns to the candidate overview.
        click(alice, 40);
        assertTitle(alice, "gui-candidates-title", "name", "Wahl1");
    }

    @Test
    void chooseOwnPartyOrNone() {
        StandInPlayer bob = server.join("Bob");
        campaignWith(bob);
        // Bob founds the party, which makes it selectable in his party menu at slot 15.
        Party party = plugin.getPartyManager().createParty("Blaue", "BLA", ChatColor.BLUE, "", "",
                Material.WHITE_BANNER, bob.getUniqueId(), "Bob");

        openMyCampaign(bob);
        // Slot 10 in the campaign menu opens the party choice. After a choice, the campaign menu
        // opens again and shows the current party.
        click(bob, 10);
        assertTitle(bob, "gui-candidate-party-title");
        assertEquals("Blaue", itemName(bob, 15));
        click(bob, 15);
        assertReceived(bob, "campaign-party-set");
        assertEquals(party.getId(), candidate("Bob").getPartyId());
        assertTitle(bob, "gui-mycampaign-title", "name", "Wahl1");
        assertTrue(menu(bob).contains(msg("gui-mycampaign-party-current", "party", "Blaue")), menu(bob));

        click(bob, 10);
        // Slot 11 in the party choice clears the party, and -1 is stored as the party id for "no
        // party".
        click(bob, 11);
        assertReceived(bob, "campaign-party-cleared");
        assertEquals(-1, candidate("Bob").getPartyId());
    }

    @Test
    void setIntendedOfficeByChat() {
        StandInPlayer bob = server.join("Bob");
        campaignWith(bob);
        StandInPlayer alice = server.join("Alice");

        openMyCampaign(bob);
        // The office prompt closes the inventory, so the next chat line is taken as input and not
        // as a chat message.
        click(bob, 12);
        assertReceived(bob, "campaign-prompt-office");
        assertNull(bob.openInventory());
        chat(bob, "Bürgermeister");

        assertReceived(bob, "campaign-office-set", "office", "Bürgermeister");
        assertEquals("Bürgermeister", candidate("Bob").getOffice());
        assertTitle(bob, "gui-mycampaign-title", "name", "Wahl1");
        // Die Eingabe geht nicht in den öffentlichen Chat
        assertFalse(alice.messages().stream().anyMatch(m -> m.contains("Bürgermeister")));
    }

    @Test
    void writeProgramByChat() {
        StandInPlayer bob = server.join("Bob");
        campaignWith(bob);

        openMyCampaign(bob);
        // Slots 14, 16 and 22 prompt for title, slogan and text. Each chat answer is stored and
        // the campaign menu reopens, which is why the next click finds it.
        click(bob, 14);
        assertReceived(bob, "campaign-prompt-title");
        chat(bob, "Zukunft jetzt");
        assertReceived(bob, "campaign-title-set");
        click(bob, 16);
        assertReceived(bob, "campaign-prompt-slogan");
        chat(bob, "Mehr Brücken");
        assertReceived(bob, "campaign-slogan-set");
        click(bob, 22);
        assertReceived(bob, "campaign-prompt-text");
        // The "|" is stored verbatim; it is split into paragraphs only when the program is shown.
        chat(bob, "Erstens|Zweitens");
        assertReceived(bob, "campaign-text-set");

        Candidate c = candidate("Bob");
        assertEquals("Zukunft jetzt", c.getProgramTitle());
        assertEquals("Mehr Brücken", c.getProgramSlogan());
        assertEquals("Erstens|Zweitens", c.getProgramText());
        assertTrue(menu(bob).contains(msg("gui-mycampaign-slogan-current", "slogan", "Mehr Brücken")), menu(bob));
    }

    @Test
    void campaignMenuOnlyForCandidates() {
        StandInPlayer bob = server.join("Bob");
        campaignWith(bob);
        StandInPlayer alice = server.join("Alice");

        // Nicht-Kandidat klickt auf den (leeren) Platz von „Mein Wahlkampf“
        openOverview(alice);
        // The empty slot still reacts: the non-candidate gets a message and stays in the overview.
        click(alice, 53);
        assertReceived(alice, "gui-mycampaign-not-candidate");
        assertTitle(alice, "gui-candidates-title", "name", "Wahl1");

        // Kandidatur entzogen, während das Menü offen ist: erneute Prüfung beim Klick
        openMyCampaign(bob);
        // The console removes Bob while his campaign menu is open. His next click checks candidacy
        // again and returns him to the overview instead of prompting.
        cmd(server.console(), "/wahl kandidat entfernen Wahl1 Bob");
        click(bob, 12);
        assertReceived(bob, "gui-mycampaign-not-candidate");
        assertTitle(bob, "gui-candidates-title", "name", "Wahl1");
        assertTrue(election("Wahl1").getCandidates().isEmpty());
    }
}
