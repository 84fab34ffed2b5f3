/*
 * Boots the plugin through the per-test start in PluginTestBase and checks that its data folder
 * holds config.yml and belrevel.db, then drives each of the three commands. With no elections yet,
 * the console listing must give the empty-list message. An op player must get each menu, and each
 * title is compared with the localized key after colour codes are stripped.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Das Plugin startet im Server-Stand-in, legt Konfiguration und Datenbank an, und seine drei Befehle antworten. */
class PluginStartTest extends PluginTestBase {

    @Test
    void enablesAndAllThreeCommandsAnswer() {
        File data = new File(root, "plugins/BelreVel");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "belrevel.db").isFile());

        cmd(server.console(), "/wahl liste");
        assertReceived(server.console(), "list-empty");

        StandInPlayer alice = admin("Alice");
        cmd(alice, "/wahl");
        assertTitle(alice, "gui-main-title");
        cmd(alice, "/partei");
        assertTitle(alice, "gui-party-main-title");
        cmd(alice, "/regierung");
        assertNotNull(alice.openInventory());
        assertTitle(alice, "gui-gov-title");
    }
}
