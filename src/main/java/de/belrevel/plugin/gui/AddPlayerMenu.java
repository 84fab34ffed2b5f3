/*
 * Builds a 54-slot picker of online players who are not yet candidates of one election, and turns
 * a click on a head into a candidate registration. open draws the heads and records in slotMap
 * which player sits in which slot. onClick reads that map, but first reloads the election by name
 * from the election manager, so the status and candidate checks use current data rather than the
 * copy held since the menu opened. After each add attempt a new menu is built and opened, which
 * redraws the list without the newly added player.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Zeigt die aktuell eingeloggten Spieler, die noch keine Kandidaten sind, damit
 * ein Admin einzelne Spieler zur Kandidatenliste einer Wahl hinzufuegen kann.
 * Klick auf einen Spieler legt ihn als Kandidat an; das Inventar wird
 * anschliessend neu gezeichnet.
 */
public class AddPlayerMenu implements GUIHolder {

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;
    /**
     * Maps each slot index to the player drawn there. Only open fills it, and open clears it
     * first, so it matches the heads currently shown.
     */
    private final Map<Integer, Player> slotMap = new HashMap<>();

    public AddPlayerMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                messages.get("gui-add-player-title", "name", election.getName()));

        // UUIDs of the current candidates, collected once so each online player is checked against
        // a set instead of rescanning the candidate list.
        Set<UUID> existing = new HashSet<>();
        for (Candidate c : election.getCandidates()) {
            existing.add(c.getPlayerUuid());
        }

        slotMap.clear();
        int slot = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (existing.contains(online.getUniqueId())) continue;
            // Only slots 0 to 44 take heads, leaving the bottom row free for the back arrow in
            // slot 49. The check comes after the candidate filter, so skipped candidates use no
            // slot; players beyond the 45th eligible one are not shown.
            if (slot >= 45) break;
            ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(online)
                    .name("&e" + online.getName())
                    .lore(messages.getLoreLines("gui-add-player-item-lore"))
                    .build();
            inventory.setItem(slot, head);
            slotMap.put(slot, online);
            slot++;
        }

        // slot is still 0 only when no eligible player was drawn, so the barrier in the centre
        // slot 22 appears only for an empty list. Its name is the message text before the first
        // pipe character.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-add-player-empty").split("\\|")[0])
                    .lore(messages.getLoreLines("gui-add-player-empty"))
                    .build());
        }

        inventory.setItem(49, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-playermgmt-back-name"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player admin, InventoryClickEvent event) {
        MessageUtil messages = plugin.getMessageUtil();
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(admin, "election-not-found", "name", election.getName());
            new AdminMainMenu(plugin).open(admin);
            return;
        }

        // The back button is handled before the status check, so the admin can always leave, even
        // when the election no longer accepts candidates.
        if (event.getSlot() == 49) {
            new PlayerManagementMenu(plugin, fresh).open(admin);
            return;
        }

        // Candidates are added only while the election is PENDING; any other status sends the
        // admin back to the player management menu.
        if (fresh.getStatus() != ElectionStatus.PENDING) {
            messages.send(admin, "election-not-open-for-candidates");
            new PlayerManagementMenu(plugin, fresh).open(admin);
            return;
        }

        Player target = slotMap.get(event.getSlot());
        // Clicks on empty slots, on the barrier or on any slot without a head do nothing.
        if (target == null) return;

        Candidate result = plugin.getElectionManager().addCandidate(fresh, target.getUniqueId(), target.getName());
        // A null result from addCandidate is reported as the player being already registered.
        if (result == null) {
            messages.send(admin, "candidate-already-registered");
        } else {
            messages.send(admin, "candidate-added", "name", fresh.getName(), "player", target.getName());
        }
        new AddPlayerMenu(plugin, fresh).open(admin);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
