/*
 * Integration tests drive the government feature like a player would: through /regierung and
 * /wahl, chat answers to prompts, and clicks on inventory slots. They then check offices,
 * permission groups, history records, broadcasts and config.yml. The helpers build the starting
 * state directly through GovernmentManager, so each flow begins from a known office and holder.
 * The order of steps matters throughout: a click opens a prompt, the next chat line answers it,
 * and only then are the message and the reopened menu title asserted. Effects that run on the
 * scheduler, such as an election ending or a term expiring, are reached by advancing server ticks.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.gui.government.OfficeEditMenu;
import de.belrevel.plugin.gui.government.OfficesMenu;
import de.belrevel.plugin.manager.GovernmentManager;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.GovernmentRecord;
import de.belrevel.plugin.model.GovernmentRecord.EndReason;
import de.belrevel.plugin.model.Office;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Regierung und die Verknüpfung einer Wahl mit einem Amt. */
class GovernmentTest extends PluginTestBase {

    /**
     * Milliseconds. DAY is 86,400,000 ms and is used both for term lengths and for moving a stored
     * term start into the past.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    private GovernmentManager gov() {
        return plugin.getGovernmentManager();
    }

    /**
     * Looks the office up again on every call instead of keeping an Office object, so assertions
     * see the state after each update. The lookup returns null once an office is deleted or
     * renamed, which the rename and delete tests rely on.
     */
    private Office office(String name) {
        return gov().getOfficeByName(name);
    }

    /** Vorbereitung: Amt mit Rechtegruppe anlegen und den Spieler direkt einsetzen. */
    private Office appointed(String name, String group, StandInPlayer holder) {
        // An empty group string gives an office without a permission group. Tests that check group
        // membership pass a real group name such as "praesident" instead.
        Office o = gov().createOffice(name, "GOLDEN_HELMET", 0L, group);
        // Fills the office directly, without an election, so the holder is in place before any
        // menu is opened.
        gov().appoint(o, holder.getUniqueId(), holder.getName(), -1, EndReason.REPLACED);
        // Returns a fresh lookup rather than o, so the caller sees the filled holder.
        return office(name);
    }

    /** Öffnet /regierung und darin das erste Amt. */
    private void openDetail(StandInPlayer p) {
        cmd(p, "/regierung");
        // Slot 0 holds the first office by name order (see historyMenuShowsAllOrOneOffice). With
        // several offices, this opens the alphabetically first one.
        click(p, 0);
    }

    // ── Abläufe ─────────────────────────────────────────────────────────────

    @Test
    void overviewListsOfficesAndOpensDetail() {
        StandInPlayer bob = server.join("Bob");
        Office o = appointed("Präsident", "", bob);
        // With a seven-day term set just after appointment, the remaining time is just under seven
        // days when the detail menu reads it, so the menu shows 6d 23h.
        gov().setTermDuration(o, 7 * DAY);
        StandInPlayer carl = server.join("Carl");

        cmd(carl, "/regierung");
        assertTitle(carl, "gui-gov-title");
        assertEquals("Präsident", itemName(carl, 0));
        String overview = menu(carl);
        assertTrue(overview.contains(msg("gui-gov-office-holder", "holder", "Bob")), overview);
        assertTrue(overview.contains(msg("gui-gov-office-status-filled")), overview);
        // Verwalten (47) und Einstellungen (51) nur für Admins, Historie (49) für alle
        assertNull(item(carl, 47));
        assertNull(item(carl, 51));
        assertNotNull(item(carl, 49));

        click(carl, 0);
        assertTitle(carl, "gui-office-detail-title", "name", "Präsident");
        assertEquals("Präsident", itemName(carl, 4));
        assertTrue(menu(carl).contains("Restliche Amtszeit: 6d 23h"), menu(carl));
        // Slots 19, 21 and 23 are resign, impeach and deputy (see the later tests). Carl is
        // neither holder nor admin, so all three stay empty.
        assertNull(item(carl, 19));
        assertNull(item(carl, 21));
        assertNull(item(carl, 23));
    }

    @Test
    void createOfficeFromTemplateAndByName() {
        // Path: slot 47 opens the office list, which starts with count 0, and slot 51 opens the
        // create menu.
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/regierung");
        click(alice, 47);
        assertTitle(alice, "gui-offices-title", "count", "0");
        click(alice, 51);
        assertTitle(alice, "gui-office-create-title");

        // Slot 12 is the mayor template. The office it creates has an IRON_HELMET icon, an
        // unlimited term and no group, and the edit menu opens on it straight away.
        click(alice, 12);
        assertReceived(alice, "gui-office-created", "name", "Bürgermeister");
        assertTitle(alice, "gui-office-edit-title", "name", "Bürgermeister");
        Office mayor = office("Bürgermeister");
        assertEquals("IRON_HELMET", mayor.getIcon());
        assertTrue(mayor.isUnlimitedTerm());
        assertEquals("", mayor.getPermissionGroup());

        // In the edit menu, slot 22 goes back to the office list, now with count 1. In the create
        // menu, slot 22 instead asks for a free name in chat.
        click(alice, 22);
        assertTitle(alice, "gui-offices-title", "count", "1");
        click(alice, 51);
        click(alice, 22);
        assertReceived(alice, "gov-prompt-office-name");
        chat(alice, "Kanzler");
        assertReceived(alice, "gui-office-created", "name", "Kanzler");
        assertTitle(alice, "gui-office-edit-title", "name", "Kanzler");
        assertEquals(2, gov().getOfficeCount());
    }

    @Test
    void editOfficeNameTermAndGroup() {
        // Edit menu slots: 10 rename, 12 term menu, 14 permission group. Each slot takes its value
        // by chat or by sub-menu, then reopens the edit menu.
        StandInPlayer alice = admin("Alice");
        gov().createOffice("Minister", "LEATHER_HELMET", 0L, "");
        cmd(alice, "/regierung");
        click(alice, 47);
        click(alice, 0);
        assertTitle(alice, "gui-office-edit-title", "name", "Minister");

        click(alice, 10);
        chat(alice, "Innenminister");
        assertReceived(alice, "gov-office-renamed", "name", "Innenminister");
        assertTitle(alice, "gui-office-edit-title", "name", "Innenminister");

        click(alice, 12);
        assertTitle(alice, "gui-terms-title", "name", "Innenminister");
        click(alice, 13); // 7 Tage
        // A seven-day term is reported in the "7d 0h 0m" format.
        assertReceived(alice, "gui-terms-set", "name", "Innenminister", "value", "7d 0h 0m");
        assertTitle(alice, "gui-office-edit-title", "name", "Innenminister");

        click(alice, 14);
        chat(alice, "minister");
        assertReceived(alice, "gov-group-set", "group", "minister");

        Office o = office("Innenminister");
        // A rename changes the existing office rather than copying it: the old name no longer
        // resolves.
        assertNull(office("Minister"));
        assertEquals(7 * DAY, o.getTermDurationMillis());
        assertEquals("minister", o.getPermissionGroup());

        // "keine" entfernt die Gruppe wieder
        click(alice, 14);
        chat(alice, "keine");
        assertReceived(alice, "gov-group-cleared");
        assertEquals("", office("Innenminister").getPermissionGroup());
    }

    @Test
    void deleteOfficeByShiftClickRemovesHolderGroup() {
        // Bob holds the office with group "praesident", so the delete must also take that group
        // away from him.
        StandInPlayer alice = admin("Alice");
        StandInPlayer bob = server.join("Bob");
        appointed("Präsident", "praesident", bob);
        assertEquals(Set.of("praesident"), server.groups(bob.getUniqueId()));

        cmd(alice, "/regierung");
        click(alice, 47);
        // A shift-left click on a list entry deletes the office at once, with no confirmation
        // menu.
        click(alice, 0, ClickType.SHIFT_LEFT);
        assertReceived(alice, "gui-offices-deleted", "name", "Präsident");
        assertTitle(alice, "gui-offices-title", "count", "0");
        assertNull(office("Präsident"));
        assertTrue(server.groups(bob.getUniqueId()).isEmpty());
    }

    @Test
    void linkedElectionWinnerIsSwornIn() {
        StandInPlayer alice = admin("Alice");
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        Office president = gov().createOffice("Präsident", "GOLDEN_HELMET", 0L, "praesident");
        // Both start (-2 h) and end (-1 h) lie in the past. Once the election is started, the next
        // scheduler run ends it.
        createElection("Wahl1", -2 * HOUR, -HOUR);
        cmd(server.console(), "/wahl kandidat hinzufügen Wahl1 Bob");

        // Wahl-Menü → Wahl → Bearbeiten → Erweitert → Amt
        cmd(alice, "/wahl");
        click(alice, 11);
        click(alice, 0);
        click(alice, 10);
        click(alice, 22);
        click(alice, 24);
        assertTitle(alice, "gui-office-select-title", "name", "Wahl1");
        // Slot 0 is the only office that exists. Choosing it stores the office id on the election,
        // and the edit menu then shows the linked office.
        click(alice, 0);
        assertReceived(alice, "gui-office-select-set", "name", "Wahl1", "office", "Präsident");
        assertEquals(president.getId(), election("Wahl1").getOfficeId());
        assertTrue(menu(alice).contains(msg("gui-election-office-current", "office", "Präsident")), menu(alice));

        cmd(server.console(), "/wahl start Wahl1");
        cmd(carl, "/wahl abstimmen Wahl1 Bob");
        server.tick(200); // Ende liegt in der Vergangenheit → der Scheduler schließt die Wahl ab

        assertEquals(ElectionStatus.ENDED, election("Wahl1").getStatus());
        Office o = office("Präsident");
        assertEquals(bob.getUniqueId(), o.getHolderUuid());
        // A positive term start shows that swearing in sets a new term and does not just copy the
        // holder.
        assertTrue(o.getTermStart() > 0);
        assertReceived(carl, "gov-sworn-in-broadcast", "player", "Bob", "office", "Präsident");
        assertEquals(Set.of("praesident"), server.groups(bob.getUniqueId()));
        assertFalse(server.fireworks().isEmpty());
        assertTrue(bob.sounds().stream().anyMatch(s -> s.contains("UI_TOAST_CHALLENGE_COMPLETE")), bob.sounds()::toString);
    }

    @Test
    void holderManagesDeputy() {
        // Carl only has to be online, so that the deputy prompt can find him by name.
        StandInPlayer bob = server.join("Bob");
        server.join("Carl");
        appointed("Präsident", "", bob);

        openDetail(bob);
        // Slot 23 in the detail menu opens deputy management, which the holder can see.
        click(bob, 23);
        assertTitle(bob, "gui-deputy-title", "name", "Präsident");

        click(bob, 11);
        assertReceived(bob, "gov-prompt-deputy");
        // An unknown name sends gov-deputy-not-found and reopens the deputy menu without changing
        // the office.
        chat(bob, "Niemand");
        assertReceived(bob, "gov-deputy-not-found");
        assertTitle(bob, "gui-deputy-title", "name", "Präsident");

        click(bob, 11);
        chat(bob, "Carl");
        assertReceived(bob, "gov-deputy-set", "player", "Carl");
        assertEquals("Carl", office("Präsident").getDeputyName());

        // Slot 15 clears the deputy. The clear button then disappears, because no deputy is left.
        click(bob, 15);
        assertReceived(bob, "gov-deputy-cleared");
        assertFalse(office("Präsident").hasDeputy());
        assertNull(item(bob, 15));
    }

    @Test
    void resignLetsDeputyTakeOver() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        Office o = appointed("Präsident", "praesident", bob);
        // The deputy is set beforehand so that resigning hands the office to Carl instead of
        // leaving it vacant.
        gov().setDeputy(o, carl.getUniqueId(), "Carl");

        openDetail(bob);
        // Slot 19 leads to a confirmation menu, and slot 11 there confirms.
        click(bob, 19);
        assertTitle(bob, "gui-confirm-resign-title");
        click(bob, 11);

        assertReceived(bob, "gov-resigned-self");
        assertReceived(carl, "gov-resigned-broadcast", "player", "Bob", "office", "Präsident");
        assertReceived(carl, "gov-deputy-takeover-broadcast", "player", "Carl", "office", "Präsident");
        assertTitle(bob, "gui-gov-title");
        Office after = office("Präsident");
        assertEquals(carl.getUniqueId(), after.getHolderUuid());
        // On takeover the deputy becomes the holder, so the deputy seat is empty and the group
        // moves from Bob to Carl.
        assertFalse(after.hasDeputy());
        assertTrue(server.groups(bob.getUniqueId()).isEmpty());
        assertEquals(Set.of("praesident"), server.groups(carl.getUniqueId()));
        // Only Bob's term has ended here; Carl's takeover starts a term and does not close one. So
        // the first record is Bob's, with reason RESIGNED.
        GovernmentRecord record = gov().getHistory(10).get(0);
        assertEquals("Bob", record.getHolderName());
        assertEquals(EndReason.RESIGNED, record.getEndReason());
    }

    @Test
    void adminImpeachesWithReason() {
        StandInPlayer alice = admin("Alice");
        StandInPlayer bob = server.join("Bob");
        appointed("Präsident", "praesident", bob);

        openDetail(alice);
        // Impeaching is an admin action: slot 21, then confirm with slot 11, then a chat prompt
        // for the reason. The chat text is stored as the record's reason text.
        click(alice, 21);
        assertTitle(alice, "gui-confirm-impeach-title");
        click(alice, 11);
        assertReceived(alice, "gov-prompt-impeach-reason");
        chat(alice, "Amtsmissbrauch");

        assertReceived(alice, "gov-impeached-done");
        assertReceived(bob, "gov-impeached-broadcast", "player", "Bob", "office", "Präsident");
        assertTitle(alice, "gui-gov-title");
        assertTrue(office("Präsident").isVacant());
        assertTrue(server.groups(bob.getUniqueId()).isEmpty());
        GovernmentRecord record = gov().getHistory(10).get(0);
        assertEquals(EndReason.IMPEACHED, record.getEndReason());
        assertEquals("Amtsmissbrauch", record.getReasonText());
    }

    @Test
    void historyMenuShowsAllOrOneOffice() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        // One term ended by resigning with an empty reason, one by impeachment with a reason. This
        // gives two history records with different end reasons.
        gov().resign(appointed("Minister", "", carl), "");
        gov().impeach(appointed("Präsident", "", bob), "Amtsmissbrauch");

        cmd(bob, "/regierung");
        // Bob is not an admin, yet slot 49 (history) is open to everyone.
        click(bob, 49);
        assertTitle(bob, "gui-govhistory-title");
        String all = menu(bob);
        assertTrue(all.contains("Bob - Präsident"), all);
        assertTrue(all.contains("Carl - Minister"), all);
        assertTrue(all.contains(msg("gui-govhistory-reason", "reason", msg("gov-reason-impeached"))), all);
        assertTrue(all.contains("\"Amtsmissbrauch\""), all);
        // Slot 49 in the history menu goes back to the menu the history was opened from: here the
        // overview, later the office detail.
        click(bob, 49);
        assertTitle(bob, "gui-gov-title");

        // Ämter sind nach Namen sortiert: 0 = Minister
        click(bob, 0);
        // Slot 25 in the detail menu opens the history for this office only, so just Carl's
        // Minister record appears.
        click(bob, 25);
        assertTitle(bob, "gui-govhistory-title");
        assertEquals("Carl - Minister", itemName(bob, 0));
        assertNull(item(bob, 1));
        click(bob, 49);
        assertTitle(bob, "gui-office-detail-title", "name", "Minister");
    }

    @Test
    void settingsTogglesAreWrittenToConfig() {
        StandInPlayer alice = admin("Alice");
        cmd(alice, "/regierung");
        click(alice, 51);
        assertTitle(alice, "gui-govsettings-title");

        // Each click on slot 14 flips government.allow-resign and writes config.yml at once.
        // Reloading the file shows false, then true again.
        click(alice, 14);
        assertEquals(msg("gui-govsettings-resign", "value", msg("gui-value-off")), itemName(alice, 14));
        File file = new File(root, "plugins/BelreVel/config.yml");
        assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("government.allow-resign"));

        click(alice, 14);
        assertTrue(YamlConfiguration.loadConfiguration(file).getBoolean("government.allow-resign"));
        click(alice, 49);
        assertTitle(alice, "gui-gov-title");
    }

    @Test
    void termEndsAfterItsDuration() throws Exception {
        StandInPlayer bob = server.join("Bob");
        Office o = appointed("Präsident", "praesident", bob);
        // A one-day term whose start is set two days back in the database is already overdue. The
        // next scheduler run inside 200 ticks must end it.
        gov().setTermDuration(o, DAY);
        plugin.getDatabaseManager().updateOfficeLong(o.getId(), "term_start", System.currentTimeMillis() - 2 * DAY);

        server.tick(200);

        assertTrue(office("Präsident").isVacant());
        assertReceived(bob, "gov-term-ended-broadcast", "player", "Bob", "office", "Präsident");
        assertTrue(server.groups(bob.getUniqueId()).isEmpty());
        List<GovernmentRecord> history = gov().getHistory(10);
        // Exactly one record with TERM_ENDED shows that the scheduler closed the term once, and
        // not again on later runs.
        assertEquals(1, history.size());
        assertEquals("Bob", history.get(0).getHolderName());
        assertEquals(EndReason.TERM_ENDED, history.get(0).getEndReason());
    }

    // ── Regeln und Fehlerpfade ──────────────────────────────────────────────

    @Test
    void regierungNeedsPlayerAndEnabledSystem() {
        cmd(server.console(), "/regierung");
        // /regierung opens a menu, so the console is turned away.
        assertReceived(server.console(), "player-only");

        StandInPlayer alice = admin("Alice");
        cmd(alice, "/regierung");
        click(alice, 51);
        // After slot 10 turns the system off, the command is refused. The admin's settings menu
        // stays open, so the system can be switched back on.
        click(alice, 10); // Regierungssystem aus
        cmd(alice, "/regierung");
        assertReceived(alice, "gov-command-disabled");
        assertTitle(alice, "gui-govsettings-title");
    }

    @Test
    void onlyHolderMayResign() {
        StandInPlayer bob = server.join("Bob");
        StandInPlayer carl = server.join("Carl");
        appointed("Präsident", "", bob);

        openDetail(carl);
        // Carl is not the holder, so the resign click is refused and the detail menu stays open.
        click(carl, 19);
        assertReceived(carl, "gov-not-holder");
        assertTitle(carl, "gui-office-detail-title", "name", "Präsident");

        // This changes the setting in memory only; config.yml is not written. With resigning off,
        // the button is hidden, and a click on the empty slot still returns gov-resign-disabled.
        plugin.getConfig().set("government.allow-resign", false);
        openDetail(bob);
        assertNull(item(bob, 19));
        click(bob, 19);
        assertReceived(bob, "gov-resign-disabled");
        assertEquals(bob.getUniqueId(), office("Präsident").getHolderUuid());
    }

    @Test
    void officeNamesMustBeUnique() {
        StandInPlayer alice = admin("Alice");
        gov().createOffice("Präsident", "GOLDEN_HELMET", 0L, "");
        gov().createOffice("Kanzler", "GOLDEN_HELMET", 0L, "");
        cmd(alice, "/regierung");
        click(alice, 47);
        click(alice, 51);

        // The President template clashes with the existing office, so nothing is created and the
        // create menu stays open.
        click(alice, 10); // Vorlage Präsident
        assertReceived(alice, "gui-office-exists");
        assertTitle(alice, "gui-office-create-title");

        // Cleared so that the next assertion cannot match the earlier gui-office-exists message.
        alice.clearMessages();
        click(alice, 22);
        chat(alice, "kanzler"); // Groß-/Kleinschreibung egal
        assertReceived(alice, "gui-office-exists");
        assertTitle(alice, "gui-office-create-title");

        alice.clearMessages();
        // Slot 26 leaves the create menu for the office list, where Kanzler is the entry clicked
        // next. Renaming it to an existing name is refused, and both offices are kept.
        click(alice, 26);
        click(alice, 0); // Kanzler
        click(alice, 10);
        chat(alice, "Präsident");
        assertReceived(alice, "gui-office-exists");
        assertEquals(2, gov().getOfficeCount());
        assertNotNull(office("Kanzler"));
    }

    @Test
    void nonAdminCannotManageOffices() {
        StandInPlayer bob = server.join("Bob");
        Office o = gov().createOffice("Präsident", "GOLDEN_HELMET", 0L, "");

        cmd(bob, "/regierung");
        // Non-admins get nothing in slot 47, so the click does nothing and the overview stays
        // open.
        click(bob, 47);
        assertTitle(bob, "gui-gov-title");

        // Menüs, die ein Nicht-Admin offen hat, reagieren nicht
        new OfficesMenu(plugin).open(bob);
        click(bob, 0, ClickType.SHIFT_LEFT);
        click(bob, 51);
        assertTitle(bob, "gui-offices-title", "count", "1");
        assertNotNull(office("Präsident"));

        new OfficeEditMenu(plugin, o).open(bob);
        click(bob, 12);
        click(bob, 10);
        assertTitle(bob, "gui-office-edit-title", "name", "Präsident");
        assertTrue(bob.messages().isEmpty(), bob.messages()::toString);
    }
}
