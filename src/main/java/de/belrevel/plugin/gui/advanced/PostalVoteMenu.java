/*
 * Shows each candidate of an election as a player head in a chest inventory and turns a click on a
 * head into a postal vote. open builds the inventory and fills candidateSlots with
 * slot-to-candidate pairs, and onClick reads that map to find the clicked candidate, so open must
 * run before clicks are handled. Before voting, onClick fetches the election again by name, checks
 * that postal voting is still open, and then reports the result of castPostalVote to the player.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * A simple menu where a player casts a postal (remote) vote. Voting is only
 * possible while postal voting for the election is open. The hint shown on each
 * candidate depends on whether the player already voted and whether the
 * election allows changing a postal vote.
 */
public class PostalVoteMenu implements GUIHolder {

    private final BelreVelPlugin plugin;
    private final Election election;
    private final Consumer<Player> returnAction;
    private Inventory inventory;
    /**
     * Maps an inventory slot index to the candidate whose head sits there; it is cleared and
     * rebuilt on every open and read by onClick.
     */
    private final Map<Integer, Candidate> candidateSlots = new HashMap<>();

    public PostalVoteMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        // Rounds the candidate count up to whole rows of nine, adding a spare row on exact
        // multiples, and clamps the size to 9..54; e.g. 5 candidates give (0+1)*9 = 9, 9 give 18,
        // and 60 give 63, clamped to 54.
        int size = Math.min(54, Math.max(9, (election.getCandidates().size() / 9 + 1) * 9));
        inventory = Bukkit.createInventory(this, size, m.get("gui-vote-title", "name", election.getName()));

        boolean alreadyVoted = plugin.getElectionManager().hasVoted(election, player.getUniqueId());
        boolean changeable = election.isPostalChangeable();

        candidateSlots.clear();
        int slot = 0;
        for (Candidate c : election.getCandidates()) {
            // Candidates beyond the inventory size get no head, so they cannot be voted for from
            // this menu.
            if (slot >= size) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(c.getPlayerUuid());
            // The hint switches to already-voted only when a vote exists and the election forbids
            // changing it; a prior voter in a changeable election still sees the vote prompt.
            String loreLine = (alreadyVoted && !changeable)
                    ? m.raw("gui-vote-already-voted")
                    : m.raw("gui-vote-click-to-vote");
            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(op)
                    .name("&e" + c.getPlayerName())
                    .lore(loreLine)
                    .build());
            candidateSlots.put(slot, c);
            slot++;
        }
        // With no candidates the size is 9, so the barrier lands in slot 4.
        if (election.getCandidates().isEmpty()) {
            inventory.setItem(size / 2, ItemBuilder.of(Material.BARRIER).name(m.raw("gui-vote-empty")).build());
        }

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil m = plugin.getMessageUtil();
        // Re-fetch - maybe the vote phase closed meanwhile.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null || !fresh.isPostalOpen()) {
            m.send(player, "postal-not-open");
            player.closeInventory();
            return;
        }

        // Clicks on slots without a candidate head, such as the barrier, return here without
        // casting anything.
        Candidate target = candidateSlots.get(event.getSlot());
        if (target == null) return;

        // Read before casting, so the message can tell a first vote from a changed one.
        boolean hadVoted = plugin.getElectionManager().hasVoted(fresh, player.getUniqueId());
        int result = plugin.getElectionManager().castPostalVote(fresh, player.getUniqueId(), target);
        // Result codes as handled here: 1 means the vote was recorded, 0 means the player had
        // already voted, and any other value is reported as an error while the menu stays open.
        switch (result) {
            case 1:
                if (hadVoted) m.send(player, "postal-vote-changed", "candidate", target.getPlayerName());
                else m.send(player, "postal-vote-cast", "candidate", target.getPlayerName());
                player.closeInventory();
                break;
            case 0:
                m.send(player, "postal-already-voted");
                player.closeInventory();
                break;
            default:
                m.send(player, "postal-error");
                break;
        }
    }

    @Override
    public Inventory getInventory() {
        // Null until open has run.
        return inventory;
    }
}
