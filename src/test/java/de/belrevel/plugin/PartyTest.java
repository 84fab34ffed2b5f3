/*
 * Integration tests for parties, driven through /partei, chat prompts and slot clicks. Each test
 * checks PartyManager state, economy balances or config.yml afterwards. Helpers create parties and
 * members directly, which skips the founding cost and invitations. The open* helpers follow fixed
 * slot paths from the hub, so a moved button breaks many tests at once. slotOf finds items by
 * their display name, so the tests do not depend on the order in which members and invites are
 * listed.
 */
package de.belrevel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belrevel.plugin.manager.PartyManager;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyInvite;
import de.belrevel.plugin.model.PartyRole;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** Parteien: Gründen, Bearbeiten, Einladungen, Mitglieder, Führung, Auflösen, Übersicht, Regeln. */
class PartyTest extends PluginTestBase {

    private PartyManager pm() {
        return plugin.getPartyManager();
    }

    /** Legt eine Partei direkt an (Vorbereitung); der Spieler kommt dazu online. */
    private Party party(String leader, String name, String tag) {
        // The leader joins here as well, so a party can be set up for someone who has not joined
        // before.
        StandInPlayer p = server.join(leader);
        // Fixed defaults: white color, empty description and program, white banner. Tests such as
        // editParty depend on the white starting color.
        return pm().createParty(name, tag, ChatColor.WHITE, "", "", Material.WHITE_BANNER, p.getUniqueId(), leader);
    }

    private StandInPlayer member(Party party, String name, PartyRole role) {
        StandInPlayer p = server.join(name);
        // Adds the player with any role directly, without the invite flow or its limits.
        pm().addMember(party, p.getUniqueId(), name, role);
        return p;
    }

    /**
     * Fetches the party again by id, so role, name and color changes are seen. Because the id
     * stays the same, this still works after a rename.
     */
    private Party reload(Party party) {
        return pm().getPartyById(party.getId());
    }

    /** /partei → Meine Partei → Profil → Verwalten. */
    private void openManage(StandInPlayer p) {
        cmd(p, "/partei");
        // Slot 12 is "my party", which opens the profile. Slot 40 there is "manage", shown only to
        // members allowed to manage (see membersMenuRules).
        click(p, 12);
        click(p, 40);
    }

    private void openEdit(StandInPlayer p) {
        openManage(p);
        // Slot 16 in the manage menu opens the edit menu.
        click(p, 16);
    }

    private void openMembers(StandInPlayer p) {
        openManage(p);
        // Slot 10 in the manage menu opens the member list.
        click(p, 10);
    }

    /** Slot des Gegenstands mit diesem Namen im offenen Menü (0–44). */
    private int slotOf(StandInPlayer p, String name) {
        // Only slots 0–44 are searched, so bottom-row buttons are never matched. The first item
        // with the name wins.
        for (int i = 0; i < 45; i++) {
            if (name.equals(itemName(p, i))) {
                return i;
            }
        }
        // Fails the test and prints the whole menu, so a missing entry is easy to diagnose.
        throw new AssertionError(name + " nicht im Menü:\n" + menu(p));
    }

    private String cost(double amount) {
        // Expected cost texts go through the same economy formatter as the plugin's messages, so
        // the strings match exactly.
        return plugin.getEconomyHook().format(amount);
    }

    // ---------------------------------------------------------------- Aufgaben

    @Test
    void foundParty() {
        StandInPlayer alice = server.join("Alice");
        // 5000 is exactly the founding cost, which is enough to found.
        server.setBalance("Alice", 5000);
        cmd(alice, "/partei");
        click(alice, 10);
        assertReceived(alice, "party-prompt-name");
        // Two prompts in a row: the first chat line is the name, the second the tag.
        chat(alice, "Fortschritt");
        chat(alice, "FS");

        assertReceived(alice, "party-created", "name", "Fortschritt");
        assertTitle(alice, "gui-party-edit-title", "name", "Fortschritt");
        // A lower-case lookup finds "Fortschritt", so name lookup ignores case.
        Party party = pm().getParty("fortschritt");
        assertEquals("FS", party.getTag());
        assertEquals(ChatColor.WHITE, party.getColor());
        assertEquals(Material.WHITE_BANNER, party.getIcon());
        assertEquals("", party.getDescription());
        assertEquals(PartyRole.LEADER, party.getMember(alice.getUniqueId()).getRole());
        // Im Hub fehlt nun „Gründen“, „Meine Partei“ zeigt die Partei
        cmd(alice, "/partei");
        assertNull(item(alice, 10));
        assertEquals(Material.WHITE_BANNER, item(alice, 12).getType());
    }

    @Test
    void foundingCost() {
        StandInPlayer alice = server.join("Alice");
        // Zu wenig Geld: keine Partei, Kontostand unverändert
        server.setBalance("Alice", 4999);
        cmd(alice, "/partei");
        click(alice, 10);
        chat(alice, "Fortschritt");
        chat(alice, "FS");
        assertReceived(alice, "party-not-enough-money", "cost", cost(5000));
        assertNull(pm().getParty("Fortschritt"));
        assertEquals(4999, server.getBalance("Alice"));
        assertTitle(alice, "gui-party-main-title");

        // Genug Geld: parties.cost-amount (5000) wird abgebucht
        server.setBalance("Alice", 7500);
        click(alice, 10);
        chat(alice, "Fortschritt");
        chat(alice, "FS");
        assertReceived(alice, "party-cost-charged", "cost", cost(5000));
        assertNotNull(pm().getParty("Fortschritt"));
        // 7500 minus 5000 leaves 2500.
        assertEquals(2500, server.getBalance("Alice"));

        // Name zwischen Namens- und Kürzel-Eingabe vergeben: keine Partei, Kosten erstattet
        StandInPlayer bob = server.join("Bob");
        server.setBalance("Bob", 6000);
        cmd(bob, "/partei");
        click(bob, 10);
        chat(bob, "Zukunft");
        // Sam founds "Zukunft" after Bob's name was accepted but before Bob gives a tag. The name
        // is checked again at creation, and Bob's balance ends unchanged.
        party("Sam", "Zukunft", "ZK");
        chat(bob, "ZU");
        assertReceived(bob, "party-name-taken");
        assertNull(pm().getPartyOfPlayer(bob.getUniqueId()));
        assertEquals(6000, server.getBalance("Bob"));
    }

    @Test
    void editParty() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        // Gelb ist schon vergeben → die Farbe springt von Weiß auf Gold
        pm().createParty("Sonne", "SO", ChatColor.YELLOW, "", "", Material.YELLOW_BANNER,
                server.join("Sam").getUniqueId(), "Sam");
        openEdit(alice);
        assertTitle(alice, "gui-party-edit-title", "name", "Fortschritt");

        click(alice, 10);
        chat(alice, "Aufbruch");
        assertTitle(alice, "gui-party-edit-title", "name", "Aufbruch");
        // Edit menu slots: 10 name, 11 tag, 12 description, 13 program. The program is one line
        // with parts split by "|".
        click(alice, 11);
        chat(alice, "AB");
        click(alice, 12);
        chat(alice, "Für alle");
        click(alice, 13);
        chat(alice, "Bildung|Bahn");
        click(alice, 15);
        // Slot 15 moves to the next color, skipping YELLOW because it is taken.
        assertReceived(alice, "party-color-changed", "color", ChatColor.GOLD.toString(), "color_name", "GOLD");
        click(alice, 16);
        // Slot 16 moves the icon on from the white banner to YELLOW_BANNER.
        assertReceived(alice, "party-icon-changed", "value", "YELLOW_BANNER");

        Party p = reload(party);
        assertEquals("Aufbruch", p.getName());
        assertEquals("AB", p.getTag());
        assertEquals("Für alle", p.getDescription());
        assertEquals("Bildung|Bahn", p.getProgram());
        assertEquals(ChatColor.GOLD, p.getColor());
        assertEquals(Material.YELLOW_BANNER, p.getIcon());
        // Im Profil erscheint das Programm als Stichpunkte
        cmd(alice, "/partei info Aufbruch");
        // The program "Bildung|Bahn" is shown in the profile's slot 22 lore, one "- " line for
        // each part. Colors are stripped before comparing.
        assertEquals(List.of("- Bildung", "- Bahn"), item(alice, 22).getItemMeta().getLore().stream()
                .map(ChatColor::stripColor).toList());
    }

    @Test
    void inviteAndAccept() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = server.join("Bob");
        openMembers(alice);
        // Slot 49 in the member list opens the invite menu, which lists online players by name.
        click(alice, 49);
        assertTitle(alice, "gui-party-invite-title", "name", "Fortschritt");
        click(alice, slotOf(alice, "Bob"));
        assertReceived(alice, "party-invite-sent", "player", "Bob");
        assertReceived(bob, "party-invite-received", "name", "Fortschritt", "player", "Alice");
        // Sending notifies both sides and records a pending invite, but Bob is not a member yet.
        assertTrue(pm().hasInvite(party.getId(), bob.getUniqueId()));

        cmd(bob, "/partei einladungen");
        assertTitle(bob, "gui-myinvites-title");
        assertEquals("Fortschritt", itemName(bob, 0));
        // Clicking an invite accepts it. Bob joins as MEMBER, the profile opens, and all his
        // invites are gone.
        click(bob, 0);
        assertReceived(bob, "party-invite-accepted", "name", "Fortschritt");
        assertTitle(bob, "gui-party-profile-title", "name", "Fortschritt");
        assertEquals(PartyRole.MEMBER, reload(party).getMember(bob.getUniqueId()).getRole());
        assertTrue(pm().getInvitesForPlayer(bob.getUniqueId()).isEmpty());
    }

    @Test
    void declineInvite() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = server.join("Bob");
        pm().invite(party, bob.getUniqueId(), "Bob", alice.getUniqueId());

        cmd(bob, "/partei");
        // Slot 16 in the hub is the player's own invite list. A right-click declines an invite
        // instead of accepting it.
        click(bob, 16);
        click(bob, 0, ClickType.RIGHT);
        assertReceived(bob, "party-invite-declined", "name", "Fortschritt");
        assertFalse(pm().hasInvite(party.getId(), bob.getUniqueId()));
        assertFalse(pm().isInAnyParty(bob.getUniqueId()));
        // With no invites left, slot 22 shows the empty placeholder.
        assertEquals(msg("gui-myinvites-empty-title"), itemName(bob, 22));
    }

    @Test
    void listAndRevokeOutgoingInvites() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        pm().invite(party, server.join("Bob").getUniqueId(), "Bob", alice.getUniqueId());
        pm().invite(party, server.join("Carol").getUniqueId(), "Carol", alice.getUniqueId());

        openManage(alice);
        // Slot 12 in the manage menu lists invites the party has sent.
        click(alice, 12);
        assertTitle(alice, "gui-party-outgoing-title", "name", "Fortschritt");
        slotOf(alice, "Carol"); // beide Einladungen werden gelistet
        // Clicking revokes that invite. The list is rebuilt, so Carol moves up to slot 0 and slot
        // 1 is empty.
        click(alice, slotOf(alice, "Bob"));
        assertReceived(alice, "party-invite-revoked", "player", "Bob");
        assertEquals(List.of("Carol"), pm().getInvitesForParty(party.getId()).stream()
                .map(PartyInvite::getInvitedName).toList());
        assertEquals("Carol", itemName(alice, 0));
        assertNull(item(alice, 1));
    }

    @Test
    void promoteDemoteAndKick() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = member(party, "Bob", PartyRole.MEMBER);
        StandInPlayer carol = member(party, "Carol", PartyRole.MEMBER);
        openMembers(alice);

        // Click types in the member list: LEFT promotes MEMBER to DEPUTY, RIGHT demotes,
        // SHIFT_LEFT removes. The slot is looked up again each time because the menu is rebuilt.
        click(alice, slotOf(alice, "Bob"), ClickType.LEFT);
        assertReceived(alice, "party-member-promoted", "player", "Bob", "role", msg("role-deputy"));
        assertEquals(PartyRole.DEPUTY, reload(party).getMember(bob.getUniqueId()).getRole());
        click(alice, slotOf(alice, "Bob"), ClickType.RIGHT);
        assertReceived(alice, "party-member-demoted", "player", "Bob", "role", msg("role-member"));
        assertEquals(PartyRole.MEMBER, reload(party).getMember(bob.getUniqueId()).getRole());
        click(alice, slotOf(alice, "Carol"), ClickType.SHIFT_LEFT);
        assertReceived(alice, "party-member-removed", "player", "Carol");
        assertFalse(pm().isInAnyParty(carol.getUniqueId()));
        // Alice and Bob remain, so the count is 2.
        assertEquals(2, reload(party).getMemberCount());
    }

    @Test
    void transferLeadership() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = member(party, "Bob", PartyRole.MEMBER);
        openEdit(alice);
        // Slot 20 in the edit menu opens a chooser of members. Choosing Bob transfers leadership
        // at once, and the profile opens.
        click(alice, 20);
        click(alice, slotOf(alice, "Bob"));

        assertReceived(alice, "party-leadership-transferred", "player", "Bob");
        assertTitle(alice, "gui-party-profile-title", "name", "Fortschritt");
        Party p = reload(party);
        assertEquals(bob.getUniqueId(), p.getLeaderUuid());
        assertEquals(PartyRole.LEADER, p.getMember(bob.getUniqueId()).getRole());
        // The roles swap: the new leader gets LEADER, and the old one drops to MEMBER rather than
        // DEPUTY.
        assertEquals(PartyRole.MEMBER, p.getMember(alice.getUniqueId()).getRole());
    }

    @Test
    void dissolveParty() {
        StandInPlayer alice = server.join("Alice");
        party("Alice", "Fortschritt", "FS");
        openEdit(alice);
        // Slot 24 dissolves at once, without a confirmation step.
        click(alice, 24);
        assertReceived(alice, "party-dissolved", "name", "Fortschritt");
        assertTitle(alice, "gui-party-main-title");
        assertNull(pm().getParty("Fortschritt"));
        assertFalse(pm().isInAnyParty(alice.getUniqueId()));

        // Mit archive-on-dissolve bleibt die Partei archiviert stehen, aus der Liste verschwindet sie
        plugin.getConfig().set("parties.archive-on-dissolve", true);
        StandInPlayer bob = server.join("Bob");
        party("Bob", "Zweite", "ZW");
        openEdit(bob);
        click(bob, 24);
        assertTrue(pm().getParty("Zweite").isArchived());
        assertTrue(pm().isInAnyParty(bob.getUniqueId()));
        cmd(bob, "/partei liste");
        assertReceived(bob, "party-list-empty");
    }

    @Test
    void viewProfileFromOverviewAndInfo() {
        party("Alice", "Fortschritt", "FS");
        StandInPlayer carol = server.join("Carol");
        cmd(carol, "/partei");
        // Slot 14 in the hub opens the overview of all parties.
        click(carol, 14);
        assertTitle(carol, "gui-party-overview-title");
        click(carol, slotOf(carol, "Fortschritt"));
        assertTitle(carol, "gui-party-profile-title", "name", "Fortschritt");
        assertTrue(menu(carol).contains(msg("gui-party-profile-leader", "leader", "Alice")), menu(carol));
        // Carol is neither a member nor invited, so the profile has no button in slot 40.
        assertNull(item(carol, 40)); // weder Mitglied noch eingeladen
        // Slot 36 in the profile goes back to the overview it came from.
        click(carol, 36);
        assertTitle(carol, "gui-party-overview-title");

        // The lower-case name finds the party, so info lookup ignores case.
        cmd(carol, "/partei info fortschritt");
        assertTitle(carol, "gui-party-profile-title", "name", "Fortschritt");
    }

    @Test
    void listParties() {
        party("Alice", "Fortschritt", "FS");
        party("Bob", "Zweite", "ZW");
        StandInPlayer carol = server.join("Carol");
        cmd(carol, "/partei liste");
        assertReceived(carol, "party-list-header");
        String white = ChatColor.WHITE.toString();
        // Each line carries the party color code and the member count, which is 1 because each
        // party has only its founder.
        assertReceived(carol, "party-list-line", "color", white, "name", "Fortschritt", "tag", "FS", "members", "1");
        assertReceived(carol, "party-list-line", "color", white, "name", "Zweite", "tag", "ZW", "members", "1");
    }

    @Test
    void adminChangesPartyRules() {
        StandInPlayer bob = server.join("Bob");
        cmd(bob, "/partei");
        // Slot 22 (rules) is hidden from non-admins.
        assertNull(item(bob, 22)); // nur Admins sehen die Regeln

        StandInPlayer alice = admin("Alice");
        cmd(alice, "/partei");
        click(alice, 22);
        assertTitle(alice, "gui-party-settings-title");
        // LEFT on slot 13 raises the deputy limit to 4. SHIFT_LEFT on slot 15 raises the cost from
        // 5000 to 6000. Slot 14 turns the cost off.
        click(alice, 13, ClickType.LEFT);
        click(alice, 15, ClickType.SHIFT_LEFT);
        click(alice, 14);
        assertEquals(msg("gui-party-setting-max-deputies", "value", "4"), itemName(alice, 13));

        // Reads the file from disk to show the changes were written to config.yml, not only kept
        // in memory.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(root, "plugins/BelreVel/config.yml"));
        assertEquals(4, cfg.getInt("parties.max-deputies"));
        assertEquals(6000.0, cfg.getDouble("parties.cost-amount"));
        assertFalse(cfg.getBoolean("parties.cost-enabled"));
        // The manager reads the new limit at once, with no reload.
        assertEquals(4, pm().getMaxDeputies());
    }

    // ---------------------------------------------------------------- Regeln und Fehlerwege

    @Test
    void commandRefusals() {
        StandInPlayer bob = server.join("Bob");
        cmd(bob, "/partei info Nope");
        assertReceived(bob, "party-not-found");
        // A failed lookup sends a message and opens no menu.
        assertNull(bob.openInventory());

        // Parteiensystem aus → /partei verweigert
        plugin.getConfig().set("parties.enabled", false);
        cmd(bob, "/partei");
        assertReceived(bob, "party-disabled");
        assertNull(bob.openInventory());
    }

    @Test
    void foundingPromptRules() {
        party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = server.join("Bob");
        server.setBalance("Bob", 5000);
        cmd(bob, "/partei");
        click(bob, 10);

        // Name: zu lang bzw. vergeben (ohne Groß-/Kleinschreibung) → erneut fragen
        bob.clearMessages();
        // 33 characters is one over the 32 maximum. The name prompt repeats, and the founding flow
        // continues.
        chat(bob, "x".repeat(33));
        assertReceived(bob, "party-invalid-name-length", "max", "32");
        assertReceived(bob, "party-prompt-name");
        // Upper case still clashes with "Fortschritt", because the name check ignores case.
        chat(bob, "FORTSCHRITT");
        assertReceived(bob, "party-name-taken");
        chat(bob, "Zweite");
        // Only after a valid name does the tag prompt follow, with its 2–6 length limits.
        assertReceived(bob, "party-prompt-tag", "min", "2", "max", "6");

        // Kürzel: zu kurz, zu lang, vergeben → erneut fragen
        chat(bob, "Z");
        assertReceived(bob, "party-invalid-tag-length", "min", "2", "max", "6");
        bob.clearMessages();
        // Seven characters is one over the maximum of 6.
        chat(bob, "ZWEITE7");
        assertReceived(bob, "party-invalid-tag-length", "min", "2", "max", "6");
        // "fs" clashes with "FS", because the tag check ignores case as well.
        chat(bob, "fs");
        assertReceived(bob, "party-tag-taken");
        // Bob is not in a party while the prompts are still open: the party is created only after
        // a valid tag.
        assertFalse(pm().isInAnyParty(bob.getUniqueId()));
        chat(bob, "ZW");
        assertReceived(bob, "party-created", "name", "Zweite");
        assertEquals("ZW", pm().getParty("Zweite").getTag());
    }

    @Test
    void membersMenuRules() {
        StandInPlayer alice = server.join("Alice");
        Party party = party("Alice", "Fortschritt", "FS");
        StandInPlayer bob = member(party, "Bob", PartyRole.DEPUTY);
        StandInPlayer carol = member(party, "Carol", PartyRole.MEMBER);

        // Ein einfaches Mitglied sieht im Profil keinen Verwalten-Knopf
        cmd(carol, "/partei");
        click(carol, 12);
        assertNull(item(carol, 40));

        // Nur der Vorsitz befördert
        openMembers(bob);
        click(bob, slotOf(bob, "Carol"), ClickType.LEFT);
        // Bob is a deputy. Promoting is refused for deputies, and Carol's role is unchanged.
        assertReceived(bob, "party-only-leader");
        assertEquals(PartyRole.MEMBER, reload(party).getMember(carol.getUniqueId()).getRole());

        // Höchstzahl der Stellvertreter
        plugin.getConfig().set("parties.max-deputies", 1);
        openMembers(alice);
        click(alice, slotOf(alice, "Carol"), ClickType.LEFT);
        assertReceived(alice, "party-max-deputies");
        assertEquals(PartyRole.MEMBER, reload(party).getMember(carol.getUniqueId()).getRole());

        // Bob wird herabgestuft, während sein Menü offen ist → darf nicht mehr verwalten
        pm().setRole(party, bob.getUniqueId(), PartyRole.MEMBER);
        // The role is checked again on each click, not only when the menu was opened. So the
        // demoted Bob's open menu can no longer remove Carol.
        click(bob, slotOf(bob, "Carol"), ClickType.SHIFT_LEFT);
        assertReceived(bob, "party-no-permission-manage");
        assertTrue(reload(party).isMember(carol.getUniqueId()));
    }
}
