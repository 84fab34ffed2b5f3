/*
 * Shows every party from the party manager as its icon item in slots 0 to 44, with tag, leader,
 * member count and founding date in the lore, and opens a party's profile when its item is
 * clicked. open stores the displayed Party object for each slot. onClick uses only that object's
 * id to fetch the manager's current instance before it opens the profile.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Übersicht aller Parteien.
 * Klick auf eine Partei öffnet das Partei-Profil.
 */
public class PartyOverviewMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Maps a slot to the Party shown there as it was when open ran; the click handler replaces it
     * with the manager's current instance.
     */
    private final Map<Integer, Party> slotMap = new HashMap<>();

    public PartyOverviewMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        List<Party> parties = plugin.getPartyManager().getAllParties();

        inventory = Bukkit.createInventory(this, 54, mu.raw("gui-party-overview-title"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        slotMap.clear();

        int slot = 0;
        for (Party party : parties) {
            // Parties after the 45th are not listed, because the bottom row is kept free.
            if (slot >= 45) break;

            PartyMember leader = party.getLeader();
            // A party without a leader shows "?" instead.
            String leaderName = leader != null ? leader.getPlayerName() : "?";

            inventory.setItem(slot, ItemBuilder.of(party.getIcon())
                    .name(party.getColor() + party.getName())
                    .lore(mu.get("gui-party-item-tag", "tag", party.getTag()),
                          mu.get("gui-party-item-leader", "leader", leaderName),
                          mu.get("gui-party-item-members", "count",
                                  String.valueOf(party.getMemberCount())),
                          mu.get("gui-party-item-founded", "date",
                                  sdf.format(new Date(party.getFoundedAt()))),
                          "",
                          mu.raw("gui-party-item-click"))
                    .build());
            slotMap.put(slot, party);
            slot++;
        }

        // Tests the fetched list rather than the slot counter; with an empty list no party item is
        // placed, so the hint in slot 22 cannot overwrite one.
        if (parties.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(mu.raw("gui-party-overview-empty-title"))
                    .lore(mu.getLoreLines("gui-party-overview-empty"))
                    .build());
        }

        // Zurück-Button
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-profile-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();

        if (slot == SLOT_BACK) {
            new PartyMainMenu(plugin).open(player);
            return;
        }

        Party party = slotMap.get(slot);
        if (party == null) return;

        // Use the current instance from the manager
        Party fresh = plugin.getPartyManager().getPartyById(party.getId());
        // If the party was removed after the menu opened, the player gets a message and the list
        // is rebuilt without it.
        if (fresh == null) {
            plugin.getMessageUtil().send(player, "party-not-found");
            open(player);
            return;
        }
        new PartyProfileMenu(plugin, fresh).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
