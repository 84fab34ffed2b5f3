/*
 * Opens a voting view for one election, sized to its candidate count, with one head per candidate,
 * and casts a vote when a head is clicked. open() fills candidateSlots with the Candidate shown at
 * each slot and sets each head's lore from whether the player has already voted. onClick
 * re-fetches the election, requires ACTIVE status, and passes the mapped candidate to the election
 * manager's castVote, whose integer result selects the message.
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
 * The in-person voting GUI for a player. Lists all candidates with their
 * player head. Clicking a head casts the vote (and closes the inventory).
 */
public class VoteMenu implements GUIHolder {

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    /** Slot → Candidate mapping */
    private final Map<Integer, Candidate> candidateSlots = new HashMap<>();

    public VoteMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        // Rounds up to whole rows with one spare row: 0 candidates gives 9, 9 gives 18, 20 gives
        // 27; the next line caps it at six rows, so 60 candidates would give 63, cut to 54.
        int size = Math.max(9, ((election.getCandidates().size() / 9) + 1) * 9);
        size = Math.min(size, 54);

        this.inventory = Bukkit.createInventory(this, size,
                m.get("gui-vote-title", "name", election.getName()));

        // Checked once when the view opens, only to choose the lore text; the click path relies on
        // castVote's result instead.
        boolean alreadyVoted = plugin.getElectionManager().hasVoted(election, player.getUniqueId());

        candidateSlots.clear();
        int slot = 0;
        for (Candidate c : election.getCandidates()) {
            // Heads may use every slot because this view has no back button; candidates beyond 54
            // are not shown.
            if (slot >= size)
                break;
            OfflinePlayer off = Bukkit.getOfflinePlayer(c.getPlayerUuid());
            ItemStack icon = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(off)
                    .name("&e" + c.getPlayerName())
                    .lore(alreadyVoted ? m.raw("gui-vote-already-voted") : m.raw("gui-vote-click-to-vote"))
                    .build();
            inventory.setItem(slot, icon);
            candidateSlots.put(slot, c);
            slot++;
        }

        // size is 9 here, so the barrier lands in slot 4, the middle of the single row.
        if (election.getCandidates().isEmpty()) {
            inventory.setItem(size / 2, ItemBuilder.of(Material.BARRIER)
                    .name(m.raw("gui-vote-empty")).build());
        }

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        MessageUtil m = plugin.getMessageUtil();
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        // A missing election and one outside ACTIVE are both reported as the wrong time, and the
        // view is closed.
        if (fresh == null || fresh.getStatus() != ElectionStatus.ACTIVE) {
            m.send(player, "vote-invalid-time");
            player.closeInventory();
            return;
        }
        Candidate c = candidateSlots.get(e.getSlot());
        // Clicks outside the head slots, including on the barrier, do nothing.
        if (c == null)
            return;

        int result = plugin.getElectionManager().castVote(fresh, player.getUniqueId(), c);
        // Results 0 and 1 close the view; any other result only sends a generic error and leaves
        // it open.
        switch (result) {
            case 0 -> { // already voted
                m.send(player, "vote-already-cast");
                player.closeInventory();
            }
            case 1 -> {
                m.send(player, "vote-cast", "candidate", c.getPlayerName());
                player.closeInventory();
            }
            default -> m.send(player, "generic-error");
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
