/*
 * Lets an admin write a snapshot of one election's current standings to a file as CSV or JSON.
 * open places two export buttons and a back button. onClick checks the admin permission, handles
 * back through the caller-supplied returnAction, and looks the election up again by name. It then
 * turns the election into an ElectionRecord with buildRecord and passes it to the export manager,
 * telling the player either the file name or a generic error. The record is rebuilt on every
 * click, so repeated exports reflect the votes at that moment.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.io.File;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Admin menu to export an election's results as CSV or JSON.
 */
public class ExportMenu implements GUIHolder {

    private static final int SLOT_CSV = 11;
    private static final int SLOT_JSON = 15;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    private final Election election;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public ExportMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, msg.raw("gui-export-title"));

        inventory.setItem(SLOT_CSV, ItemBuilder.of(Material.PAPER)
                .name(msg.raw("gui-export-csv-name"))
                .lore(msg.raw("gui-export-item-lore"), msg.raw("gui-export-folder-hint"))
                .build());

        inventory.setItem(SLOT_JSON, ItemBuilder.of(Material.BOOK)
                .name(msg.raw("gui-export-json-name"))
                .lore(msg.raw("gui-export-item-lore"), msg.raw("gui-export-folder-hint"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-export-back")).build());

        player.openInventory(inventory);
    }

    /** Builds an ElectionRecord snapshot of the current running election. */
    private ElectionRecord buildRecord(Election election) {
        Candidate winner = election.getWinner();
        // The winner name stays empty when there is no winner or when no votes were cast, so a
        // zero-vote election exports no winner.
        String winnerName = winner != null && election.getTotalVotes() > 0
                ? winner.getPlayerName() : "";
        // The record is stamped with the time of export, together with the round, runoff and
        // postal flags as they are right now.
        ElectionRecord record = new ElectionRecord(-1, election.getName(),
                System.currentTimeMillis(), winnerName, election.getTotalVotes(),
                election.getCurrentRound(), election.isRunoff(), election.isPostalEnabled());
        // Ranks follow the order of getRanked and increase by one per candidate, so three
        // candidates get ranks 1, 2 and 3, even if two of them have equal votes.
        int rank = 1;
        for (Candidate c : election.getRanked()) {
            // The party column stays empty when the candidate has no party or when the party id no
            // longer resolves.
            String party = "";
            if (c.hasParty()) {
                Party p = plugin.getPartyManager().getPartyById(c.getPartyId());
                if (p != null) party = p.getName();
            }
            record.addEntry(new ElectionRecord.Entry(c.getPlayerName(), party,
                    c.getVotes(), election.getPercentage(c), rank++));
        }
        return record;
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil msg = plugin.getMessageUtil();

        // Without the permission, every click does nothing, including back.
        if (!player.hasPermission("belrevel.admin")) return;

        if (slot == SLOT_BACK) {
            // If no return action was given, back just closes the inventory.
            if (returnAction != null) returnAction.accept(player);
            else player.closeInventory();
            return;
        }

        // Always export using a fresh model instance.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            msg.send(player, "election-not-found", "name", election.getName());
            return;
        }
        ElectionRecord record = buildRecord(fresh);
        File file = null;
        // Only the two export slots write a file; a click on any other slot returns without a
        // message.
        if (slot == SLOT_CSV) {
            file = plugin.getExportManager().exportCsv(record);
        } else if (slot == SLOT_JSON) {
            file = plugin.getExportManager().exportJson(record);
        } else {
            return;
        }
        // The export manager returns null when writing fails, and the player then gets the generic
        // error.
        if (file != null) {
            msg.send(player, "gui-export-done", "file", file.getName());
        } else {
            msg.send(player, "generic-error");
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
