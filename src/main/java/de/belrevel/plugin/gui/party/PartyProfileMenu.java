/*
 * Renders a party's profile page in a 45-slot chest: an info item with tag, colour, leadership and
 * member count, the description and program as word-wrapped lore, election statistics, and an
 * action button that depends on the viewer. The action slot shows a management button for members
 * who may manage members, or a join button for a non-member who holds an invite from this party
 * and belongs to no party; otherwise it stays empty. onClick fetches the party again from the
 * manager and checks the conditions again rather than relying on the drawn button. It then opens
 * management or accepts the invite and redraws the profile.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyInvite;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Anzeige der Parteiseite: Name, Tag, Farbe, Beschreibung, Führung, Mitglieder.
 * Zeigt einen Beitreten-Button, falls der Spieler eine Einladung hat und in keiner Partei ist.
 */
public class PartyProfileMenu implements GUIHolder {

    // Info panel (slot 4)
    private static final int SLOT_INFO        = 4;
    // Description (slot 20)
    private static final int SLOT_DESCRIPTION = 20;
    // Program (slot 22)
    private static final int SLOT_PROGRAM     = 22;
    // Stats (slot 24)
    private static final int SLOT_STATS       = 24;
    // Action button (slot 40)
    private static final int SLOT_ACTION      = 40;
    // Back (slot 36)
    private static final int SLOT_BACK        = 36;

    private final BelreVelPlugin plugin;
    /**
     * Party shown by open; onClick uses only its id and fetches it again from the manager.
     */
    private final Party party;
    /**
     * Null until open has run.
     */
    private Inventory inventory;

    public PartyProfileMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        String title = mu.get("gui-party-profile-title", "name", party.getName());
        inventory = Bukkit.createInventory(this, 45, title);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        // Info / logo item (slot 4)
        PartyMember leader = party.getLeader();
        // A party with no leader shows "?".
        String leaderName = leader != null ? leader.getPlayerName() : "?";

        // Deputies
        String deputies = party.getDeputies().stream()
                .map(PartyMember::getPlayerName)
                .collect(Collectors.joining(", "));
        // Joining an empty deputy list gives an empty string, which is replaced by the localized
        // "none" text.
        if (deputies.isEmpty()) deputies = mu.raw("gui-party-profile-none");

        inventory.setItem(SLOT_INFO, ItemBuilder.of(party.getIcon())
                .name(party.getColor() + party.getName())
                .lore(mu.get("gui-party-profile-tag", "tag", party.getTag()),
                      mu.get("gui-party-profile-color", "color",
                              party.getColor().toString(), "color_name",
                              party.getColor().name()),
                      mu.get("gui-party-profile-leader", "leader", leaderName),
                      mu.get("gui-party-profile-deputies", "deputies", deputies),
                      mu.get("gui-party-profile-members", "count",
                              String.valueOf(party.getMemberCount())),
                      mu.get("gui-party-profile-founded", "date",
                              sdf.format(new Date(party.getFoundedAt()))))
                .build());

        // Description (slot 20)
        inventory.setItem(SLOT_DESCRIPTION, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(mu.raw("gui-party-profile-description-label"))
                .lore(wrap(party.getDescription(), mu))
                .build());

        // Program (slot 22)
        inventory.setItem(SLOT_PROGRAM, ItemBuilder.of(Material.WRITTEN_BOOK)
                .name(mu.raw("gui-party-profile-program-label"))
                .lore(programLore(party.getProgram(), mu))
                .build());

        // Stats (slot 24)
        inventory.setItem(SLOT_STATS, ItemBuilder.of(Material.MAP)
                .name(mu.raw("gui-party-profile-stats-label"))
                .lore(mu.get("gui-party-profile-stats-won",
                              "won", String.valueOf(party.getWonElections())),
                      mu.get("gui-party-profile-stats-candidacies",
                              "candidacies", String.valueOf(party.getCandidacies())))
                .build());

        // Action button
        UUID uuid = player.getUniqueId();
        // Members never see the join button, and a member without management rights gets no action
        // item at all.
        boolean isMember = party.isMember(uuid);
        if (isMember) {
            PartyMember me = party.getMember(uuid);
            if (me != null && me.getRole().canManageMembers()) {
                inventory.setItem(SLOT_ACTION, ItemBuilder.of(Material.COMPARATOR)
                        .name(mu.raw("gui-party-profile-manage"))
                        .build());
            }
        } else if (plugin.getPartyManager().hasInvite(party.getId(), uuid)
                && !plugin.getPartyManager().isInAnyParty(uuid)) {
            // Join is offered only when the player holds an invite from this party and is in no
            // party at all.
            inventory.setItem(SLOT_ACTION, ItemBuilder.of(Material.LIME_DYE)
                    .name(mu.raw("gui-party-profile-join"))
                    .build());
        }

        // Back
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-profile-back"))
                .build());

        player.openInventory(inventory);
    }

    /**
     * Turns the description into lore lines of about 40 characters, each prefixed with the gray
     * colour code; null or blank text becomes a single "none" line.
     */
    private List<String> wrap(String text, MessageUtil mu) {
        List<String> lore = new ArrayList<>();
        if (text == null || text.isBlank()) {
            lore.add(mu.raw("gui-party-profile-none"));
            return lore;
        }
        for (String line : wrapText(text, 40)) {
            lore.add("&7" + line);
        }
        return lore;
    }

    private List<String> programLore(String program, MessageUtil mu) {
        List<String> lore = new ArrayList<>();
        if (program == null || program.isBlank()) {
            lore.add(mu.raw("gui-party-profile-none"));
            return lore;
        }
        // The program is stored as points separated by '|'. Each point is trimmed and wrapped at
        // 40, and every wrapped line gets a dash, so "Lower taxes | More parks" yields "&7- Lower
        // taxes" and "&7- More parks".
        for (String part : program.split("\\|")) {
            for (String line : wrapText(part.trim(), 40)) {
                lore.add("&7- " + line);
            }
        }
        return lore;
    }

    /**
     * Greedy word wrap on single spaces: a word starts a new line when adding it plus a separating
     * space would exceed width, but a line is never left empty, so a single word longer than width
     * stays alone on an overlong line. At width 40, a 35-character line followed by a 5-character
     * word gives 35+5+1=41 > 40, so the word starts a new line.
     */
    private List<String> wrapText(String text, int width) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            if (current.length() > 0 && current.length() + word.length() + 1 > width) {
                lines.add(current.toString());
                current = new StringBuilder();
            }
            if (current.length() > 0) current.append(" ");
            current.append(word);
        }
        // Adds the last pending line, which the loop never flushes itself.
        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil mu = plugin.getMessageUtil();

        if (slot == SLOT_BACK) {
            new PartyOverviewMenu(plugin).open(player);
            return;
        }

        // The action is checked against the manager's current data whatever the slot showed, so a
        // stale button cannot open management or join after the player's role or invites changed.
        if (slot == SLOT_ACTION) {
            // Re-fetch from manager
            Party fresh = plugin.getPartyManager().getPartyById(party.getId());
            if (fresh == null) {
                mu.send(player, "party-not-found");
                new PartyOverviewMenu(plugin).open(player);
                return;
            }
            UUID uuid = player.getUniqueId();
            PartyMember me = fresh.getMember(uuid);
            if (me != null && me.getRole().canManageMembers()) {
                // Open party management
                new PartyManageMenu(plugin, fresh).open(player);
            } else if (plugin.getPartyManager().hasInvite(fresh.getId(), uuid)) {
                // Join party — look up the invite via the manager
                List<PartyInvite> invites = plugin.getPartyManager().getInvitesForPlayer(uuid);
                // The invite list belongs to the player, so it is filtered to the invite from this
                // party and the first match is used.
                PartyInvite invite = invites.stream()
                        .filter(i -> i.getPartyId() == fresh.getId())
                        .findFirst().orElse(null);
                if (invite != null) {
                    // Expired invites are refused with a message. The acceptance message is sent
                    // only when acceptInvite returns true, and any other failure is reported as
                    // already being in a party.
                    if (invite.isExpired()) {
                        mu.send(player, "party-invite-expired");
                    } else if (plugin.getPartyManager().acceptInvite(invite, uuid, player.getName())) {
                        mu.send(player, "party-invite-accepted", "name", fresh.getName());
                    } else {
                        mu.send(player, "party-already-in");
                    }
                }
                // Re-open with fresh data after join
                new PartyProfileMenu(plugin,
                        plugin.getPartyManager().getPartyById(fresh.getId())).open(player);
            }
        }
    }

    @Override
    public Inventory getInventory() {
        // Null until open has run.
        return inventory;
    }
}
