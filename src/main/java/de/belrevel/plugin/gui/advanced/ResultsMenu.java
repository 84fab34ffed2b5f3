/*
 * Builds a read-only 54-slot results view for an election: a summary paper at slot 4, one player
 * head per ranked candidate from slot 9 onward, a barrier when there is nothing to show, and a
 * back arrow at slot 49. Counts, percentages, round and run-off state are read from the Election
 * passed to the constructor when open runs, without fetching it again. onClick reacts only to the
 * back arrow, handing the player to returnAction or closing the inventory.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * A menu that shows the vote results of an election: the total number of votes
 * and, for every candidate, the vote count and percentage. The top-ranked
 * candidate is marked as "elected" if they have votes and the majority was
 * reached or the election is a run-off.
 */
public class ResultsMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    /**
     * Middle of the bottom row; the candidate loop stops at slot 45, so heads never reach it.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Election election;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public ResultsMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54, m.get("gui-results-title", "name", election.getName()));

        // Summary entry.
        List<String> infoLore = new ArrayList<>();
        infoLore.add(m.get("gui-results-total", "total", String.valueOf(election.getTotalVotes())));
        infoLore.add(m.get("gui-results-round", "round", String.valueOf(election.getCurrentRound())));
        if (election.isRunoff()) infoLore.add(m.raw("gui-results-runoff"));
        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.PAPER)
                .name("&e" + election.getName())
                .lore(infoLore)
                .build());

        // One head per candidate, ranked.
        List<Candidate> ranked = election.getRanked();
        boolean majorityReached = election.hasReachedMajority();
        int slot = 9;
        int rank = 1;
        for (Candidate c : ranked) {
            // Heads fill slots 9 through 44, so at most 36 candidates are shown and any further
            // ones are left out.
            if (slot >= 45) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(c.getPlayerUuid());
            double pct = election.getPercentage(c);
            List<String> lore = new ArrayList<>();
            lore.add(m.get("gui-results-entry-party", "party", partyDisplay(c, m)));
            // Locale.US forces a dot as the decimal separator whatever the server locale is; e.g.
            // 42.857 is shown as 42.9.
            lore.add(m.get("gui-results-entry-votes",
                    "votes", String.valueOf(c.getVotes()),
                    "percent", String.format(Locale.US, "%.1f", pct)));
            // Only rank 1 can be elected, and only with at least one vote plus either a reached
            // majority or a run-off; a top candidate with 0 votes in a run-off is still shown as
            // not elected.
            boolean elected = rank == 1 && (majorityReached || election.isRunoff()) && c.getVotes() > 0;
            lore.add(elected ? m.raw("gui-results-entry-elected") : m.raw("gui-results-entry-not-elected"));

            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(op)
                    .name(m.get("gui-results-entry-name", "rank", String.valueOf(rank), "player", c.getPlayerName()))
                    .lore(lore)
                    .build());
            slot++;
            rank++;
        }

        // Slot 22 only while no candidate head occupies it.
        if (slot <= 22 && (ranked.isEmpty() || election.getTotalVotes() == 0)) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(m.raw("gui-results-empty-title"))
                    .lore(m.getLoreLines("gui-results-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(m.raw("gui-results-back")).build());

        player.openInventory(inventory);
    }

    /**
     * Returns the party colour prefix followed by its name, or the no-party text when the
     * candidate has no party or the id does not resolve to one.
     */
    private String partyDisplay(Candidate c, MessageUtil m) {
        if (c.hasParty()) {
            Party p = plugin.getPartyManager().getPartyById(c.getPartyId());
            if (p != null) {
                return p.getColor() + p.getName();
            }
        }
        return m.raw("gui-candidate-party-none");
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Only the back arrow is handled; clicks on heads, the summary or empty slots do nothing.
        if (event.getSlot() == SLOT_BACK) {
            if (returnAction != null) returnAction.accept(player);
            else player.closeInventory();
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
