/*
 * Builds a 54-slot chest that shows each party member as a player head in slots 0 to 44, with the
 * back button at 45 and the invite button at 49, and turns clicks on those heads into promote,
 * demote or kick actions. open records which member UUID sits in which slot in slotMap, and
 * onClick reads that map to find the clicked member. Each click fetches the party again from the
 * party manager and checks the clicker's management rights again before it acts. After acting it
 * rebuilds the menu from the manager's current data, so the heads show the change.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.model.PartyRole;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Mitgliederliste einer Partei mit Rollenverwaltung.
 * Nur Mitglieder mit Verwaltungsrechten können diese Seite bedienen.
 * <ul>
 *   <li>Spieler-Kopf: Info anzeigen.</li>
 *   <li>Linksklick auf Mitglied: zum Stellvertreter befördern (nur Führung).</li>
 *   <li>Rechtsklick auf Mitglied: Stellvertreter herabstufen.</li>
 *   <li>Shift-Klick auf Mitglied: Mitglied entfernen (nur Führung &amp; Stellvertretung).</li>
 *   <li>Lime Dye → Einladungs-Auswahl öffnen.</li>
 * </ul>
 */
public class PartyMembersMenu implements GUIHolder {

    /**
     * Invite button slot in the bottom row; it lies outside the 0–44 member area, so member heads
     * never overwrite it.
     */
    private static final int SLOT_INVITE = 49;
    /**
     * Back button slot; it is also the first slot of the bottom row, so open uses it as the
     * exclusive upper bound for member heads, which caps the list at 45 entries.
     */
    private static final int SLOT_BACK   = 45;

    private final BelreVelPlugin plugin;
    /**
     * Party snapshot passed in at construction; onClick uses only its id and takes the current
     * instance from the manager.
     */
    private final Party party;
    private Inventory inventory;
    /**
     * Maps an inventory slot to the UUID of the member whose head sits there; open fills it and
     * onClick reads it, so a click on any unmapped slot is ignored.
     */
    private final Map<Integer, UUID> slotMap = new HashMap<>();

    public PartyMembersMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                mu.get("gui-party-members-title", "name", party.getName()));

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // Clears mappings from any earlier call, so a shorter member list leaves no stale slots
        // behind.
        slotMap.clear();

        int slot = 0;
        for (PartyMember member : party.getMembers()) {
            // Members after the 45th are not shown; for example, with 50 members slots 0–44 are
            // filled and the loop stops when slot reaches 45.
            if (slot >= SLOT_BACK) break;

            OfflinePlayer offline = Bukkit.getOfflinePlayer(member.getPlayerUuid());
            List<String> lore = new ArrayList<>();
            lore.add(mu.get("gui-party-member-role",
                    "role", roleName(member.getRole())));
            lore.add(mu.get("gui-party-member-joined",
                    "date", sdf.format(new Date(member.getJoinedAt()))));

            // Leaders get only a tag line; all other members get the action hints that match the
            // clicks handled in onClick, where leader targets are ignored.
            if (member.getRole() == PartyRole.LEADER) {
                lore.add(mu.raw("gui-party-member-leader-tag"));
            } else {
                lore.add("");
                lore.add(mu.raw("gui-party-member-promote"));
                lore.add(mu.raw("gui-party-member-demote"));
                lore.add(mu.raw("gui-party-member-kick"));
            }

            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(offline)
                    .name("&e" + member.getPlayerName())
                    .lore(lore)
                    .build());
            // The counter advances only after a head is placed, so heads fill consecutive slots
            // starting at 0.
            slotMap.put(slot, member.getPlayerUuid());
            slot++;
        }

        // Einladung senden
        inventory.setItem(SLOT_INVITE, ItemBuilder.of(Material.LIME_DYE)
                .name(mu.raw("gui-party-members-invite-name"))
                .lore(mu.getLoreLines("gui-party-members-invite-lore"))
                .build());

        // Zurück
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-manage-back"))
                .build());

        player.openInventory(inventory);
    }

    /**
     * Maps each role to its localized label; the switch expression covers LEADER, DEPUTY and
     * MEMBER.
     */
    private String roleName(PartyRole role) {
        return switch (role) {
            case LEADER    -> plugin.getMessageUtil().raw("role-leader");
            case DEPUTY    -> plugin.getMessageUtil().raw("role-deputy");
            case MEMBER    -> plugin.getMessageUtil().raw("role-member");
        };
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil mu = plugin.getMessageUtil();

        // Uses the party as the manager holds it now rather than the snapshot from construction,
        // so the role checks see changes made since the menu opened; if the party no longer
        // exists, the player is sent back to the main menu.
        Party fresh = plugin.getPartyManager().getPartyById(party.getId());
        if (fresh == null) {
            mu.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }

        PartyMember me = fresh.getMember(player.getUniqueId());
        // Every button, back and invite included, needs a member with management rights; a player
        // without them gets a message and the click ends here.
        if (me == null || !me.getRole().canManageMembers()) {
            mu.send(player, "party-no-permission-manage");
            return;
        }

        if (slot == SLOT_BACK) {
            new PartyManageMenu(plugin, fresh).open(player);
            return;
        }

        if (slot == SLOT_INVITE) {
            new PartyInviteMenu(plugin, fresh).open(player);
            return;
        }

        UUID targetUuid = slotMap.get(slot);
        if (targetUuid == null) return;

        PartyMember target = fresh.getMember(targetUuid);
        // No click action can target a leader.
        if (target == null || target.getRole() == PartyRole.LEADER) return;

        ClickType click = event.getClick();
        // Shift is tested first, so a shift-left or shift-right click kicks rather than promotes
        // or demotes.
        if (click.isShiftClick()) {
            // Kick
            String name = target.getPlayerName();
            // The name is read before removal, and the message is sent only when the manager
            // reports success.
            if (plugin.getPartyManager().removeMember(fresh, targetUuid)) {
                mu.send(player, "party-member-removed", "player", name);
            }
        } else if (click.isRightClick()) {
            // Demote deputy → member
            if (target.getRole() == PartyRole.DEPUTY) {
                // Right-click acts only on deputies; on an ordinary member it does nothing except
                // the refresh below.
                plugin.getPartyManager().setRole(fresh, targetUuid, PartyRole.MEMBER);
                mu.send(player, "party-member-demoted",
                        "player", target.getPlayerName(),
                        "role",   mu.raw("role-member"));
            }
        } else if (click.isLeftClick()) {
            // Promote (only leader can promote)
            if (!me.getRole().isLeader()) {
                // Any manager who is not the leader, such as a deputy, is refused promotion.
                mu.send(player, "party-only-leader");
            } else if (target.getRole() == PartyRole.MEMBER) {
                int max = plugin.getPartyManager().getMaxDeputies();
                // A maximum of zero or less means no deputy limit; with a maximum of 2 and two
                // deputies already in place, the promotion is refused.
                if (max > 0 && fresh.getDeputies().size() >= max) {
                    mu.send(player, "party-max-deputies");
                } else {
                    plugin.getPartyManager().setRole(fresh, targetUuid, PartyRole.DEPUTY);
                    mu.send(player, "party-member-promoted",
                            "player", target.getPlayerName(),
                            "role",   mu.raw("role-deputy"));
                }
            }
        }

        // Reopen to refresh
        new PartyMembersMenu(plugin, plugin.getPartyManager().getPartyById(fresh.getId())).open(player);
    }

    @Override
    public Inventory getInventory() {
        // Null until open has run.
        return inventory;
    }
}
