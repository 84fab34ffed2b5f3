/*
 * Lists the invites the party has sent as player heads in slots 0 to 44, each showing its expiry
 * time, and revokes an invite when its head is clicked. open fetches the invites by party id from
 * the party manager and records each slot's invited UUID in slotMap. onClick fetches the party
 * again and checks that the clicker may manage members. It then revokes through the manager and
 * calls open again on this same instance to redraw the list.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Zeigt alle von der Partei ausgegangenen Einladungen.
 * Klick widerruft die Einladung.
 */
public class PartyOutgoingInvitesMenu implements GUIHolder {

    /**
     * Back button in the bottom row, outside the 0–44 range used for invite heads.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Party party;
    private Inventory inventory;
    /**
     * Maps a slot to the invited player's UUID; it is cleared and refilled on every open, which
     * matters because onClick reopens this same instance after a revoke.
     */
    private final Map<Integer, UUID> slotMap = new HashMap<>();

    public PartyOutgoingInvitesMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                mu.get("gui-party-outgoing-title", "name", party.getName()));

        List<PartyInvite> invites = plugin.getPartyManager().getInvitesForParty(party.getId());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        slotMap.clear();

        int slot = 0;
        for (PartyInvite inv : invites) {
            // At most 45 invites are shown, because the bottom row is kept free.
            if (slot >= 45) break;

            OfflinePlayer offline = Bukkit.getOfflinePlayer(inv.getInvitedUuid());
            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(offline)
                    .name("&e" + inv.getInvitedName())
                    .lore(mu.get("gui-party-outgoing-expires",
                                  "date", sdf.format(new Date(inv.getExpiresAt()))),
                          "",
                          mu.raw("gui-party-outgoing-item-lore"))
                    .build());
            slotMap.put(slot, inv.getInvitedUuid());
            slot++;
        }

        // slot stays 0 only when no invite was placed, so the barrier hint appears in the centre
        // slot 22 only for an empty list.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(mu.raw("gui-party-outgoing-empty-title"))
                    .lore(mu.getLoreLines("gui-party-outgoing-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-manage-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        Party fresh = plugin.getPartyManager().getPartyById(party.getId());
        if (fresh == null) {
            mu.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        PartyMember me = fresh.getMember(player.getUniqueId());
        // Even the back button needs management rights; any other player gets a message and the
        // menu stays open.
        if (me == null || !me.getRole().canManageMembers()) {
            mu.send(player, "party-no-permission-manage");
            return;
        }

        if (event.getSlot() == SLOT_BACK) {
            new PartyManageMenu(plugin, fresh).open(player);
            return;
        }

        UUID invitedUuid = slotMap.get(event.getSlot());
        if (invitedUuid == null) return;

        OfflinePlayer offline = Bukkit.getOfflinePlayer(invitedUuid);
        // The name comes from the server's offline player record and falls back to "?" when that
        // record has no name for the UUID.
        String name = offline.getName() != null ? offline.getName() : "?";
        // The confirmation is sent only when the manager reports that the invite was revoked.
        if (plugin.getPartyManager().revokeInvite(fresh, invitedUuid)) {
            mu.send(player, "party-invite-revoked", "player", name);
        }
        // Redraws after every handled click, so a revoked invite disappears from the list.
        open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
