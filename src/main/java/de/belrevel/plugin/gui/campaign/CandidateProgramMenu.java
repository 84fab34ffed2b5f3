/*
 * Shows one candidate's program in a 45-slot chest. It contains a head with title, party, office
 * and vote count, the slogan, the program text wrapped into lore lines, and a vote button while
 * the election is active. The candidate is held by id and resolved against an Election each time;
 * if it is missing, open falls back to the overview instead of drawing. Voting and Back both
 * re-read the election by name. Back and a successful vote lead to CandidateOverviewMenu with the
 * same returnAction, or to returnAction itself when the election is gone.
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
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Candidate program page: shows the candidate's slogan and program text and
 * lets the player cast a vote (only while the election is active).
 */
public class CandidateProgramMenu implements GUIHolder {

    /**
     * Layout of the five-row grid: 4 is the top-row centre, 20, 22 and 24 run across the third
     * row, and 40 is the bottom-row centre.
     */
    private static final int SLOT_HEAD = 4;
    private static final int SLOT_SLOGAN = 20;
    private static final int SLOT_TEXT = 22;
    private static final int SLOT_VOTE = 24;
    private static final int SLOT_BACK = 40;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * Kept as an id so findCandidate can locate the candidate in whichever Election copy it is
     * given.
     */
    private final int candidateId;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public CandidateProgramMenu(BelreVelPlugin plugin, Election election, int candidateId, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.candidateId = candidateId;
        this.returnAction = returnAction;
    }

    private Candidate findCandidate(Election election) {
        for (Candidate c : election.getCandidates()) {
            if (c.getId() == candidateId) {
                return c;
            }
        }
        return null;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        Candidate candidate = findCandidate(election);
        // A candidate removed in the meantime has no page. The player is sent to the overview, and
        // no inventory is created for this menu.
        if (candidate == null) {
            backToOverview(player);
            return;
        }

        this.inventory = Bukkit.createInventory(this, 45,
                messages.get("gui-program-title", "player", candidate.getPlayerName()));

        OfflinePlayer offline = Bukkit.getOfflinePlayer(candidate.getPlayerUuid());
        String partyDisplay = partyDisplay(candidate, messages);
        // Uses the player's name when no program title is set.
        String title = candidate.getProgramTitle().isBlank() ? candidate.getPlayerName() : candidate.getProgramTitle();
        List<String> headLore = new ArrayList<>();
        headLore.add(messages.get("gui-program-by", "player", candidate.getPlayerName(), "party", partyDisplay));
        if (!candidate.getOffice().isBlank()) {
            headLore.add(messages.get("gui-candidate-office", "office", candidate.getOffice()));
        }
        headLore.add(messages.get("gui-candidate-votes", "votes", String.valueOf(candidate.getVotes())));
        inventory.setItem(SLOT_HEAD, ItemBuilder.of(Material.PLAYER_HEAD)
                .skullOwner(offline)
                .name(messages.get("gui-program-header", "title", title))
                .lore(headLore)
                .build());

        inventory.setItem(SLOT_SLOGAN, ItemBuilder.of(Material.NAME_TAG)
                .name(messages.raw("gui-program-slogan-label"))
                .lore(sloganLore(candidate, messages))
                .build());

        inventory.setItem(SLOT_TEXT, ItemBuilder.of(Material.WRITTEN_BOOK)
                .name(messages.raw("gui-program-text-label"))
                .lore(textLore(candidate, messages))
                .build());

        // The vote button is placed only while ACTIVE. onClick still checks the status, because a
        // click on slot 24 is handled whether or not it holds an item.
        if (election.getStatus() == ElectionStatus.ACTIVE) {
            inventory.setItem(SLOT_VOTE, ItemBuilder.of(Material.LIME_DYE)
                    .name(messages.raw("gui-program-vote")).build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-program-back")).build());

        player.openInventory(inventory);
    }

    private String partyDisplay(Candidate candidate, MessageUtil messages) {
        if (candidate.hasParty()) {
            Party party = plugin.getPartyManager().getPartyById(candidate.getPartyId());
            if (party != null) {
                return party.getColor() + party.getName();
            }
        }
        return messages.raw("gui-candidate-party-none");
    }

    private List<String> sloganLore(Candidate candidate, MessageUtil messages) {
        List<String> lore = new ArrayList<>();
        if (candidate.getProgramSlogan().isBlank()) {
            lore.add(messages.raw("gui-program-none"));
        } else {
            lore.add(messages.get("gui-candidate-slogan", "slogan", candidate.getProgramSlogan()));
        }
        return lore;
    }

    private List<String> textLore(Candidate candidate, MessageUtil messages) {
        List<String> lore = new ArrayList<>();
        String text = candidate.getProgramText();
        // Null or blank text shows the placeholder line instead of empty lore.
        if (text == null || text.isBlank()) {
            lore.add(messages.raw("gui-program-none"));
            return lore;
        }
        // Paragraphs are separated by "|"; long paragraphs are hard-wrapped.
        for (String paragraph : text.split("\\|")) {
            // Each paragraph is trimmed, wrapped to 40 characters, and every resulting line gets
            // the &7 prefix. An empty paragraph, as between the bars in "a||b", yields no line
            // because wrap returns nothing for an empty string.
            for (String part : wrap(paragraph.trim(), 40)) {
                lore.add("&7" + part);
            }
        }
        return lore;
    }

    /**
     * Greedy word wrap: a word joins the current line unless the line is non-empty and adding a
     * space plus the word would exceed width, in which case the line is emitted first. At width
     * 40, a 35-character line followed by a 5-letter word gives 35+5+1=41, so the word starts a
     * new line. A single word longer than width is never split and becomes its own overlong line.
     * Runs of spaces produce empty words that still add a space.
     */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            if (current.length() > 0 && current.length() + word.length() + 1 > width) {
                lines.add(current.toString());
                current = new StringBuilder();
            }
            if (current.length() > 0) {
                current.append(" ");
            }
            current.append(word);
        }
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // Back is handled first and needs no fresh election.
        if (slot == SLOT_BACK) {
            backToOverview(player);
            return;
        }

        if (slot == SLOT_VOTE) {
            Election fresh = plugin.getElectionManager().getElection(election.getName());
            // A vanished election and a non-ACTIVE one both get the same invalid-time message.
            if (fresh == null || fresh.getStatus() != ElectionStatus.ACTIVE) {
                messages.send(player, "vote-invalid-time");
                return;
            }
            Candidate candidate = findCandidate(fresh);
            if (candidate == null) {
                backToOverview(player);
                return;
            }
            // Same result codes as the overview's vote path: 0 already voted, 1 counted, anything
            // else an error. Only a counted vote leaves this page.
            int result = plugin.getElectionManager().castVote(fresh, player.getUniqueId(), candidate);
            switch (result) {
                case 0 -> messages.send(player, "vote-already-cast");
                case 1 -> {
                    messages.send(player, "vote-cast", "candidate", candidate.getPlayerName());
                    backToOverview(player);
                }
                default -> messages.send(player, "generic-error");
            }
        }
    }

    /**
     * Reopens the overview from a fresh lookup. If the election is gone, it calls returnAction, or
     * closes the inventory when returnAction is null.
     */
    private void backToOverview(Player player) {
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            if (returnAction != null) {
                returnAction.accept(player);
            } else {
                player.closeInventory();
            }
            return;
        }
        new CandidateOverviewMenu(plugin, fresh, returnAction).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
