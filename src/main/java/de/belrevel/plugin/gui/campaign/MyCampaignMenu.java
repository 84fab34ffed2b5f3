/*
 * Shows a candidate their own campaign entry in a 27-slot menu: party, office, programme title and
 * slogan with their current values, plus an entry for the programme text and a back arrow. open
 * draws nothing for a player who is not a candidate of the election. On every click, onClick
 * re-reads the election by name and the player's candidate entry. It then hands off to the party
 * menu or to the GUI listener's field edit, forwarding returnAction so later screens can lead back
 * to whoever opened this menu. returnAction may be null, in which case back closes the inventory.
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

/** Wahlkampf-Hauptmenü für Kandidaten: Partei, Amt, Wahlprogramm. */
public class MyCampaignMenu implements GUIHolder {

    private static final int SLOT_PARTY = 10;
    private static final int SLOT_OFFICE = 12;
    private static final int SLOT_TITLE = 14;
    private static final int SLOT_SLOGAN = 16;
    private static final int SLOT_TEXT = 22;
    private static final int SLOT_BACK = 26;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * Optional callback run on back or refusal. It is passed down to every submenu and field edit
     * started from here.
     */
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public MyCampaignMenu(BelreVelPlugin plugin, Election election,
                          Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    /** Liefert den eigenen Kandidateneintrag (oder null). */
    private Candidate findOwn(Election election, Player player) {
        // Linear scan comparing player UUIDs. The first match wins, and null means the player is
        // not a candidate of this election.
        for (Candidate c : election.getCandidates()) {
            if (c.getPlayerUuid().equals(player.getUniqueId())) {
                return c;
            }
        }
        return null;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        Candidate own = findOwn(election, player);
        // Nothing is drawn for non-candidates. The player gets a message and is sent to
        // returnAction, or the inventory is closed when there is none.
        if (own == null) {
            msg.send(player, "gui-mycampaign-not-candidate");
            if (returnAction != null) {
                returnAction.accept(player);
            } else {
                player.closeInventory();
            }
            return;
        }

        inventory = Bukkit.createInventory(this, 27,
                msg.get("gui-mycampaign-title", "name", election.getName()));

        String partyDisplay = partyDisplay(own, msg);

        inventory.setItem(SLOT_PARTY, ItemBuilder.of(Material.SHIELD)
                .name(msg.raw("gui-mycampaign-party-name"))
                .lore(msg.get("gui-mycampaign-party-current", "party", partyDisplay))
                .build());

        inventory.setItem(SLOT_OFFICE, ItemBuilder.of(Material.GOLDEN_HELMET)
                .name(msg.raw("gui-mycampaign-office-name"))
                .lore(msg.get("gui-mycampaign-office-current", "office", orNone(own.getOffice(), msg)))
                .build());

        inventory.setItem(SLOT_TITLE, ItemBuilder.of(Material.NAME_TAG)
                .name(msg.raw("gui-mycampaign-title-name"))
                .lore(msg.get("gui-mycampaign-title-current", "title", orNone(own.getProgramTitle(), msg)))
                .build());

        inventory.setItem(SLOT_SLOGAN, ItemBuilder.of(Material.PAPER)
                .name(msg.raw("gui-mycampaign-slogan-name"))
                .lore(msg.get("gui-mycampaign-slogan-current", "slogan", orNone(own.getProgramSlogan(), msg)))
                .build());

        inventory.setItem(SLOT_TEXT, ItemBuilder.of(Material.WRITTEN_BOOK)
                .name(msg.raw("gui-mycampaign-text-name"))
                .lore(msg.raw("gui-mycampaign-text-hint"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-mycampaign-back")).build());

        player.openInventory(inventory);
    }

    private String orNone(String value, MessageUtil msg) {
        // Null and blank-only strings both show the placeholder, so a value of three spaces reads
        // as none.
        return value != null && !value.isBlank() ? value : msg.raw("gui-program-none");
    }

    private String partyDisplay(Candidate candidate, MessageUtil msg) {
        if (candidate.hasParty()) {
            Party party = plugin.getPartyManager().getPartyById(candidate.getPartyId());
            if (party != null) {
                // The party's colour value is prefixed straight onto the name. A candidate whose
                // party id no longer resolves falls back to the no-party text, like one without a
                // party.
                return party.getColor() + party.getName();
            }
        }
        return msg.raw("gui-candidate-party-none");
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil msg = plugin.getMessageUtil();

        // State is re-read on each click because the menu's Election may be outdated. If the
        // election is gone, or the player is no longer a candidate in the fresh copy, the player
        // is messaged and returned; with a null returnAction the menu simply stays open.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            msg.send(player, "election-not-found", "name", election.getName());
            if (returnAction != null) {
                returnAction.accept(player);
            }
            return;
        }
        Candidate own = findOwn(fresh, player);
        if (own == null) {
            msg.send(player, "gui-mycampaign-not-candidate");
            if (returnAction != null) {
                returnAction.accept(player);
            }
            return;
        }

        switch (slot) {
            // Each field edit is selected by a plain string key ("office", "title", "slogan",
            // "text") that the listener must recognise. The fresh election, not the stored one, is
            // passed on.
            case SLOT_PARTY -> new CandidatePartyMenu(plugin, fresh, returnAction).open(player);
            case SLOT_OFFICE -> plugin.getGuiListener()
                    .startCandidateFieldEdit(player, fresh, "office", returnAction);
            case SLOT_TITLE -> plugin.getGuiListener()
                    .startCandidateFieldEdit(player, fresh, "title", returnAction);
            case SLOT_SLOGAN -> plugin.getGuiListener()
                    .startCandidateFieldEdit(player, fresh, "slogan", returnAction);
            case SLOT_TEXT -> plugin.getGuiListener()
                    .startCandidateFieldEdit(player, fresh, "text", returnAction);
            case SLOT_BACK -> {
                if (returnAction != null) {
                    returnAction.accept(player);
                } else {
                    player.closeInventory();
                }
            }
            default -> { }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
