/*
 * Lists the party invitations the viewing player has received, in a 54-slot chest. Each item shows
 * the party tag, the inviter and the expiry time. A left-click accepts the invite, a right-click
 * declines it through revokeInvite, and the back button returns to the party main menu. Slots map
 * to invite ids at open time. On each click the invite is searched again among the player's
 * current invites, so revoked invites are not acted on.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.manager.PartyManager;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyInvite;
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
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Eingegangene Partei-Einladungen des Spielers.
 * Linksklick nimmt eine Einladung an, Rechtsklick lehnt sie ab.
 */
public class MyInvitesMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Slot to invite id, filled only for slots that display an invite.
     */
    private final Map<Integer, Integer> slotMap = new HashMap<>();

    public MyInvitesMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        PartyManager pm = plugin.getPartyManager();
        inventory = Bukkit.createInventory(this, 54, mu.raw("gui-myinvites-title"));

        // Formats expiry times as day.month.year hour:minute in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        slotMap.clear();

        int slot = 0;
        // At most 45 invites are shown; the bottom row is reserved for controls.
        for (PartyInvite inv : pm.getInvitesForPlayer(player.getUniqueId())) {
            if (slot >= 45) break;
            Party party = pm.getPartyById(inv.getPartyId());
            // Invites whose party no longer exists are skipped and use no slot.
            if (party == null) continue;

            // The name is null for players the server has never seen, so "?" is shown instead.
            String inviter = Bukkit.getOfflinePlayer(inv.getInviterUuid()).getName();
            List<String> lore = new ArrayList<>();
            lore.add(mu.get("gui-party-item-tag", "tag", party.getTag()));
            lore.add(mu.get("gui-myinvites-inviter", "player", inviter != null ? inviter : "?"));
            lore.add(mu.get("gui-party-outgoing-expires", "date", sdf.format(new Date(inv.getExpiresAt()))));
            lore.add("");
            lore.addAll(List.of(mu.getLoreLines("gui-myinvites-item-lore")));

            inventory.setItem(slot, ItemBuilder.of(party.getIcon())
                    .name(party.getColor() + party.getName())
                    .lore(lore)
                    .build());
            slotMap.put(slot, inv.getId());
            slot++;
        }

        // Tested on slot rather than on the invite list, so the placeholder also appears when
        // every invite was skipped.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(mu.raw("gui-myinvites-empty-title"))
                    .lore(mu.getLoreLines("gui-myinvites-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-profile-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        PartyManager pm = plugin.getPartyManager();

        // No permission check: every player may manage their own invites.
        if (event.getSlot() == SLOT_BACK) {
            new PartyMainMenu(plugin).open(player);
            return;
        }

        // Null for empty slots, the placeholder and the back row.
        Integer inviteId = slotMap.get(event.getSlot());
        if (inviteId == null) return;

        // Einladung neu laden – sie kann inzwischen widerrufen oder abgelaufen sein
        UUID uuid = player.getUniqueId();
        // The id comes from the live list, so an invite revoked or removed since opening is not
        // found and ends up on the not-found path below.
        PartyInvite invite = pm.getInvitesForPlayer(uuid).stream()
                .filter(i -> i.getId() == inviteId)
                .findFirst().orElse(null);
        // A missing invite and a missing party are both reported as party-not-found, followed by a
        // refreshed list.
        Party party = invite != null ? pm.getPartyById(invite.getPartyId()) : null;
        if (party == null) {
            mu.send(player, "party-not-found");
            open(player);
            return;
        }

        // Decline removes the invite by party and player; the message appears only if revokeInvite
        // reports success, and the list always redraws.
        if (event.getClick().isRightClick()) {
            if (pm.revokeInvite(party, uuid)) {
                mu.send(player, "party-invite-declined", "name", party.getName());
            }
            open(player);
            return;
        }
        // Clicks that are neither right nor left clicks do nothing.
        if (!event.getClick().isLeftClick()) return;

        // Expiry is checked here because the player's invite list can still contain expired
        // entries.
        if (invite.isExpired()) {
            mu.send(player, "party-invite-expired");
        } else if (pm.acceptInvite(invite, uuid, player.getName())) {
            mu.send(player, "party-invite-accepted", "name", party.getName());
            // The party is fetched again after acceptance before its profile is shown.
            new PartyProfileMenu(plugin, pm.getPartyById(party.getId())).open(player);
            return;
        } else {
            mu.send(player, "party-already-in");
        }
        // Reached after an expired invite or a failed acceptance, to redraw the list.
        open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
