/*
 * Lists archived election records as clickable map items and opens HistoryDetailMenu for the one
 * clicked. open asks the election manager for at most the configured number of records, draws up
 * to 45 of them into slots 0–44, and notes in slotToHistoryId which record id each slot shows.
 * onClick uses that map to fetch the record again by id. The detail view's return callback builds
 * a new HistoryMenu with the same returnAction, so going back reloads the list and keeps the
 * original way out.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Lists archived election results. Clicking a record opens the detail view.
 */
public class HistoryMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Consumer<Player> returnAction;
    private Inventory inventory;
    /** Slot → record id mapping, rebuilt whenever the menu opens. */
    private final Map<Integer, Integer> slotToHistoryId = new HashMap<>();

    public HistoryMenu(BelreVelPlugin plugin, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54, msg.raw("gui-history-title"));

        // Read from the plugin config with a default of 100; zero or a negative value also falls
        // back to 100.
        int max = plugin.getConfig().getInt("elections-advanced.max-history", 100);
        if (max <= 0) max = 100;
        // Records are drawn in the order the manager returns them; a limit above 45 still shows
        // only 45, because the loop stops at the standings area's end.
        List<ElectionRecord> history = plugin.getElectionManager().getHistory(max);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // Cleared before refilling so that slots from an earlier open cannot point to records that
        // are no longer drawn.
        slotToHistoryId.clear();
        int slot = 0;
        for (ElectionRecord record : history) {
            if (slot >= 45) break;
            String winner = record.getWinnerName().isBlank() ? "-" : record.getWinnerName();
            inventory.setItem(slot, ItemBuilder.of(Material.FILLED_MAP)
                    .name("&e" + record.getElectionName())
                    .lore(msg.get("gui-history-item-date", "date", sdf.format(new Date(record.getElectionDate()))),
                            msg.get("gui-history-item-winner", "winner", winner),
                            msg.get("gui-history-item-votes", "votes", String.valueOf(record.getTotalVotes())),
                            msg.get("gui-history-item-rounds", "rounds", String.valueOf(record.getRounds())),
                            msg.get("gui-history-item-runoff", "runoff",
                                    record.hadRunoff() ? msg.raw("word-yes") : msg.raw("word-no")),
                            "",
                            msg.raw("gui-history-item-click"))
                    .build());
            slotToHistoryId.put(slot, record.getId());
            slot++;
        }

        // With no records, a barrier in the centre slot 22 explains the empty list; it has no map
        // entry, so clicking it does nothing.
        if (history.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(msg.raw("gui-history-empty-title"))
                    .lore(msg.getLoreLines("gui-history-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-history-back")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == SLOT_BACK) {
            if (returnAction != null) returnAction.accept(player);
            else player.closeInventory();
            return;
        }
        // Empty slots, the barrier and any slot without a record map to null and are ignored.
        Integer historyId = slotToHistoryId.get(event.getSlot());
        if (historyId == null) return;
        // The record may have been deleted since the list was drawn, in which case the click does
        // nothing.
        ElectionRecord record = plugin.getElectionManager().getHistoryById(historyId);
        if (record == null) return;
        new HistoryDetailMenu(plugin, record,
                p -> new HistoryMenu(plugin, returnAction).open(p)).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
