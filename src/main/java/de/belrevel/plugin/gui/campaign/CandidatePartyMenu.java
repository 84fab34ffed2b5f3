/*
 * Lets the clicking player set the party on their own candidate entry in the given election,
 * either to their own party or to none. open offers a clear option and shows either the player's
 * current party or a barrier when they have none. Each click first re-reads the election and the
 * player's candidate entry, and hands off to returnAction if either is gone. It then applies the
 * change through the election manager and returns to MyCampaignMenu with the same returnAction.
 */
package de.belrevel.plugin.gui.campaign;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Candidate: choose which party the candidate runs for (or clear it).
 */
public class CandidatePartyMenu implements GUIHolder {

    /**
     * Positions in the 27-slot grid: 11 and 15 flank the centre of the middle row, and 22 is the
     * centre of the bottom row.
     */
    private static final int SLOT_NONE = 11;
    private static final int SLOT_OWN = 15;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public CandidatePartyMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 27, messages.raw("gui-candidate-party-title"));

        inventory.setItem(SLOT_NONE, ItemBuilder.of(Material.GRAY_DYE)
                .name(messages.raw("gui-candidate-party-none-item"))
                .lore(messages.getLoreLines("gui-candidate-party-none-lore"))
                .build());

        // Only the player's own party is offered; no other party can be chosen from this menu.
        Party ownParty = plugin.getPartyManager().getPartyOfPlayer(player.getUniqueId());
        if (ownParty != null) {
            inventory.setItem(SLOT_OWN, ItemBuilder.of(ownParty.getIcon())
                    .name(ownParty.getColor() + ownParty.getName())
                    .lore(messages.get("gui-mycampaign-party-current",
                            "party", ownParty.getColor() + ownParty.getName()))
                    .build());
        } else {
            inventory.setItem(SLOT_OWN, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-party-my-name"))
                    .lore(messages.getLoreLines("gui-party-my-none-lore"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-mycampaign-back")).build());

        player.openInventory(inventory);
    }

    /**
     * Matches by UUID rather than name. It returns the first entry for the player, or null when
     * they are not a candidate.
     */
    private Candidate findOwn(Election election, Player player) {
        for (Candidate c : election.getCandidates()) {
            if (c.getPlayerUuid().equals(player.getUniqueId())) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // These checks run before any slot handling, so even Back requires the election and the
        // candidacy to still exist.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            if (returnAction != null) {
                returnAction.accept(player);
            }
            return;
        }

        Candidate candidate = findOwn(fresh, player);
        if (candidate == null) {
            messages.send(player, "gui-mycampaign-not-candidate");
            if (returnAction != null) {
                returnAction.accept(player);
            }
            return;
        }

        if (slot == SLOT_BACK) {
            new MyCampaignMenu(plugin, fresh, returnAction).open(player);
            return;
        }

        if (slot == SLOT_NONE) {
            // -1 is the value passed to clear the candidate's party.
            plugin.getElectionManager().setCandidateParty(candidate, -1);
            messages.send(player, "campaign-party-cleared");
            new MyCampaignMenu(plugin, fresh, returnAction).open(player);
            return;
        }

        if (slot == SLOT_OWN) {
            Party ownParty = plugin.getPartyManager().getPartyOfPlayer(player.getUniqueId());
            // Membership is looked up again on click because it may have changed since the menu
            // was drawn. Clicking the barrier shown for party-less players also ends here, and the
            // player stays on this menu.
            if (ownParty == null) {
                messages.send(player, "party-not-in");
                return;
            }
            plugin.getElectionManager().setCandidateParty(candidate, ownParty.getId());
            messages.send(player, "campaign-party-set");
            new MyCampaignMenu(plugin, fresh, returnAction).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
