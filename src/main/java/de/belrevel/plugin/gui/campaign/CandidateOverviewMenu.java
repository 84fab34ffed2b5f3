/*
 * Lists an election's candidates as player heads in a 54-slot chest and turns clicks into votes,
 * program views or navigation. open lays the heads out from slot 0 and records which candidate id
 * sits in each slot. onClick uses that map, then re-reads the election by name and finds the
 * candidate by id in the fresh copy before acting. The returnAction callback is handed on to the
 * program page and to every rebuilt overview; when it is null, Back closes the inventory. After a
 * successful vote the overview is rebuilt from a fresh lookup so the lore shows the counts after
 * the vote.
 */
package de.belrevel.plugin.gui.campaign;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Shows an election's candidates to any player. Left-click on a candidate head
 * casts a vote for that candidate (only while the election is active);
 * any other click opens the candidate's program page.
 */
public class CandidateOverviewMenu implements GUIHolder {

    /**
     * Both sit in the bottom row: 49 is its centre and 53 its last slot. Heads use only the top
     * five rows, slots 0 to 44.
     */
    private static final int SLOT_BACK = 49;
    private static final int SLOT_MYCAMPAIGN = 53;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * Defines what Back does. It may be null, in which case Back closes the inventory instead.
     */
    private final Consumer<Player> returnAction;
    private Inventory inventory;
    /**
     * Maps a head's slot to its candidate id and is rebuilt on each open. Ids rather than
     * Candidate objects are kept so onClick can resolve them against a fresh election.
     */
    private final Map<Integer, Integer> slotToCandidateId = new HashMap<>();

    public CandidateOverviewMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 54,
                messages.get("gui-candidates-title", "name", election.getName()));
        boolean voting = election.getStatus() == ElectionStatus.ACTIVE;
        slotToCandidateId.clear();

        int slot = 0;
        for (Candidate candidate : election.getCandidates()) {
            // Only 45 heads fit above the bottom row; with 50 candidates, the last five get no
            // slot and cannot be clicked here.
            if (slot >= 45) {
                break;
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(candidate.getPlayerUuid());
            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(offline)
                    .name("&e" + candidate.getPlayerName())
                    .lore(buildLore(candidate, voting, messages))
                    .build());
            slotToCandidateId.put(slot, candidate.getId());
            slot++;
        }

        // Slot 22 is the centre of the third row; the barrier appears only when the candidate list
        // is empty.
        if (election.getCandidates().isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-candidates-empty-title"))
                    .lore(messages.getLoreLines("gui-candidates-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-candidates-back")).build());

        // Direct access to the own campaign for registered candidates.
        boolean isCandidate = election.getCandidates().stream()
                .anyMatch(c -> c.getPlayerUuid().equals(player.getUniqueId()));
        if (isCandidate) {
            inventory.setItem(SLOT_MYCAMPAIGN, ItemBuilder.of(Material.WRITABLE_BOOK)
                    .name(messages.raw("gui-mycampaign-title").replace("%name%", election.getName()))
                    .build());
        }

        player.openInventory(inventory);
    }

    /**
     * Lore order is party, then office and slogan (each omitted when blank), vote count, an empty
     * spacer line, and the click hints. The vote hint appears only while voting is open.
     */
    private List<String> buildLore(Candidate candidate, boolean voting, MessageUtil messages) {
        List<String> lore = new ArrayList<>();
        String partyDisplay = partyDisplay(candidate, messages);
        lore.add(messages.get("gui-candidate-party", "party", partyDisplay));
        if (!candidate.getOffice().isBlank()) {
            lore.add(messages.get("gui-candidate-office", "office", candidate.getOffice()));
        }
        if (!candidate.getProgramSlogan().isBlank()) {
            lore.add(messages.get("gui-candidate-slogan", "slogan", candidate.getProgramSlogan()));
        }
        lore.add(messages.get("gui-candidate-votes", "votes", String.valueOf(candidate.getVotes())));
        lore.add("");
        lore.add(messages.raw("gui-candidate-click-program"));
        if (voting) {
            lore.add(messages.raw("gui-candidate-click-vote"));
        }
        return lore;
    }

    /**
     * Falls back to the no-party text both when the candidate has no party and when its party id
     * no longer resolves to a party.
     */
    private String partyDisplay(Candidate candidate, MessageUtil messages) {
        if (candidate.hasParty()) {
            Party party = plugin.getPartyManager().getPartyById(candidate.getPartyId());
            if (party != null) {
                return party.getColor() + party.getName();
            }
        }
        return messages.raw("gui-candidate-party-none");
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // Back and my-campaign are checked before the slot map, so they respond even when no heads
        // are shown.
        if (slot == SLOT_BACK) {
            if (returnAction != null) {
                returnAction.accept(player);
            } else {
                player.closeInventory();
            }
            return;
        }

        if (slot == SLOT_MYCAMPAIGN) {
            Election fresh = plugin.getElectionManager().getElection(election.getName());
            if (fresh != null) {
                // The callback given to MyCampaignMenu reopens this overview from a fresh lookup,
                // or falls through to returnAction if the election is gone. If both are missing,
                // nothing is reopened.
                new MyCampaignMenu(plugin, fresh, p -> {
                    Election again = plugin.getElectionManager().getElection(election.getName());
                    if (again != null) {
                        new CandidateOverviewMenu(plugin, again, returnAction).open(p);
                    } else if (returnAction != null) {
                        returnAction.accept(p);
                    }
                }).open(player);
            }
            return;
        }

        Integer candidateId = slotToCandidateId.get(slot);
        if (candidateId == null) {
            return;
        }

        // Re-read by name so the vote or program view uses current data rather than the snapshot
        // taken when the menu opened.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            if (returnAction != null) {
                returnAction.accept(player);
            }
            return;
        }

        Candidate candidate = null;
        for (Candidate c : fresh.getCandidates()) {
            if (c.getId() == candidateId) {
                candidate = c;
                break;
            }
        }
        // The candidate no longer exists in the fresh election, so the menu is redrawn with open,
        // which uses the election captured at construction.
        if (candidate == null) {
            open(player);
            return;
        }

        boolean voting = fresh.getStatus() == ElectionStatus.ACTIVE;
        // Only a plain left click votes, and only while ACTIVE. Shift, right and other click
        // types, or any click outside voting, open the program page.
        if (voting && event.getClick() == ClickType.LEFT) {
            castVote(player, fresh, candidate);
        } else {
            new CandidateProgramMenu(plugin, fresh, candidate.getId(), returnAction).open(player);
        }
    }

    private void castVote(Player player, Election election, Candidate candidate) {
        MessageUtil messages = plugin.getMessageUtil();
        // Repeats the ACTIVE check from onClick so this method does not depend on its caller
        // having made it.
        if (election.getStatus() != ElectionStatus.ACTIVE) {
            messages.send(player, "vote-invalid-time");
            return;
        }
        int result = plugin.getElectionManager().castVote(election, player.getUniqueId(), candidate);
        // Result codes as handled here: 0 means this player already voted, 1 means the vote was
        // counted, and any other value is reported as a generic error.
        switch (result) {
            case 0 -> messages.send(player, "vote-already-cast");
            case 1 -> {
                messages.send(player, "vote-cast", "candidate", candidate.getPlayerName());
                Election refreshed = plugin.getElectionManager().getElection(election.getName());
                if (refreshed != null) {
                    // Rebuilt from the refreshed election so the head lore shows the counts after
                    // the vote.
                    new CandidateOverviewMenu(plugin, refreshed, returnAction).open(player);
                }
            }
            default -> messages.send(player, "generic-error");
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
