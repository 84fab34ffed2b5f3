/*
 * Lets an admin remove candidates from one election by clicking their heads in a 54-slot view.
 * open() draws up to 45 heads and records in slotMap which Candidate sits in each slot. onClick
 * re-fetches the election by name, handles the back arrow, refuses changes unless the election is
 * PENDING, and removes the clicked candidate by UUID through the election manager. After each
 * removal attempt a new instance is opened, so heads and slot map are rebuilt from the current
 * candidate list.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Lists candidates and lets the admin click a head to remove the player
 * from the election. Only available while the election is in
 * {@link ElectionStatus#PENDING}.
 */
public class RemovePlayerMenu implements GUIHolder {

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    /**
     * Filled by open() from the election given at construction; only each entry's UUID and name
     * are used against the re-fetched election.
     */
    private final Map<Integer, Candidate> slotMap = new HashMap<>();

    public RemovePlayerMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 54,
                m.get("gui-remove-player-title", "name", election.getName()));

        slotMap.clear();
        int slot = 0;
        for (Candidate c : election.getCandidates()) {
            if (slot >= 45)
                break;
            OfflinePlayer off = Bukkit.getOfflinePlayer(c.getPlayerUuid());
            ItemStack icon = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(off)
                    .name("&e" + c.getPlayerName())
                    .lore(m.getLoreLines("gui-remove-player-item-lore"))
                    .build();
            inventory.setItem(slot, icon);
            slotMap.put(slot, c);
            slot++;
        }

        // With no candidates the barrier goes to slot 22, and its lore comes from the same message
        // key as its title.
        if (slot == 0) {
            // The first "|"-separated part of the message serves as the title
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(m.raw("gui-remove-player-empty").split("\\|")[0])
                    .lore(m.getLoreLines("gui-remove-player-empty"))
                    .build());
        }

        // Slot 49 lies outside the 45 head slots, so it never collides with slotMap.
        inventory.setItem(49, ItemBuilder.of(Material.ARROW)
                .name(m.raw("gui-playermgmt-back-name")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        MessageUtil m = plugin.getMessageUtil();
        // Re-fetch election; state may have changed since the menu was opened
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            m.send(player, "election-not-found", "name", election.getName());
            new AdminMainMenu(plugin).open(player);
            return;
        }
        // Back is handled before the status check, so it works in any state.
        if (e.getSlot() == 49) {
            new PlayerManagementMenu(plugin, fresh).open(player);
            return;
        }
        // Once the election has left PENDING, any other click returns to the management menu
        // instead of removing anyone.
        if (fresh.getStatus() != ElectionStatus.PENDING) {
            new PlayerManagementMenu(plugin, fresh).open(player);
            return;
        }
        Candidate c = slotMap.get(e.getSlot());
        if (c == null)
            return;
        String name = c.getPlayerName();
        // The confirmation is sent only when removeCandidate returns true; a false result is
        // silent.
        if (plugin.getElectionManager().removeCandidate(fresh, c.getPlayerUuid())) {
            m.send(player, "candidate-removed", "name", fresh.getName(), "player", name);
        }
        // Runs after both outcomes, so the view always reflects the election's current candidates.
        new RemovePlayerMenu(plugin, fresh).open(player); // refresh in place
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
