/*
 * Checks /wahl sprache and tab completion for /wahl. The language test reads replies by index in
 * each player's message list, so each command there must add exactly one message. A restart then
 * shows that the chosen language is kept. The completion test checks subcommands, admin-only
 * filtering, election names and candidate names.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Sprachwechsel (/wahl sprache) und Tab-Vervollständigung von /wahl. */
class CommandsTest extends PluginTestBase {

    @Test
    void languageSwitchIsCheckedAndSurvivesRestart() {
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl sprache");
        // Without an argument, the usage names the available codes.
        assertTrue(alice.messages().get(0).contains("/wahl sprache <de|en>"));

        cmd(alice, "/wahl sprache xx");
        assertTrue(alice.messages().get(1).endsWith("Unbekannte Sprache. Verfügbar: de, en"));

        // The uppercase code is accepted, and the reply already comes in English.
        cmd(alice, "/wahl sprache EN");
        assertTrue(alice.messages().get(2).endsWith("Language set to en."));
        cmd(alice, "/wahl");
        assertEquals("Election admin", title(alice));

        // After the restart the language read back from the config still applies, for a new player
        // too.
        restart();
        StandInPlayer bob = admin("Bob");
        cmd(bob, "/wahl");
        assertEquals("Election admin", title(bob));
        cmd(bob, "/wahl liste");
        assertTrue(bob.messages().get(0).endsWith("There are no elections yet."));
    }

    @Test
    void tabCompletesSubCommandsElectionsAndCandidates() {
        StandInPlayer alice = admin("Alice");
        StandInPlayer bob = server.join("Bob");
        createElection("Bundestag", 3_600_000L, 7_200_000L);
        cmd(alice, "/wahl kandidat hinzufügen Bundestag Alice");
        cmd(alice, "/wahl start Bundestag");

        // Only the subcommand starting with "ka" is offered.
        assertEquals(List.of("kandidat"), server.tab(alice, "/wahl ka"));
        // Admin-Befehle nur mit belrevel.admin
        assertEquals(List.of(), server.tab(bob, "/wahl ers"));
        // The lowercase prefix "bu" still completes the election Bundestag.
        assertEquals(List.of("Bundestag"), server.tab(bob, "/wahl info bu"));
        // After the election name and a space, its candidates are offered; Alice was added above.
        assertEquals(List.of("Alice"), server.tab(bob, "/wahl abstimmen Bundestag "));
        assertEquals(List.of("de", "en"), server.tab(alice, "/wahl sprache "));
    }
}
