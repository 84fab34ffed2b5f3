/*
 * Shows one archived ElectionRecord in a six-row inventory. A summary item sits in the top row,
 * one head per standings entry follows from slot 9, and a back button sits in the bottom row. It
 * reads only the record passed in and never reloads it, so the view matches the record fetched
 * when the list was clicked. Clicks on anything but the back slot are ignored.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Detail view of a single archived election record: who won, how many votes,
 * how many rounds and the full final standings.
 */
public class HistoryDetailMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    /**
     * 49 is the centre of the bottom row (slots 45–53), below the standings area.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final ElectionRecord record;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public HistoryDetailMenu(BelreVelPlugin plugin, ElectionRecord record,
                             Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.record = record;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                msg.get("gui-history-detail-title", "name", record.getElectionName()));

        // Day.month.year with a 24-hour clock; SimpleDateFormat uses the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // A blank winner name, as stored for zero-vote elections, is shown as "-".
        String winner = record.getWinnerName().isBlank() ? "-" : record.getWinnerName();

        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.FILLED_MAP)
                .name("&e" + record.getElectionName())
                .lore(msg.get("gui-history-item-date", "date", sdf.format(new Date(record.getElectionDate()))),
                        msg.get("gui-history-item-winner", "winner", winner),
                        msg.get("gui-history-item-votes", "votes", String.valueOf(record.getTotalVotes())),
                        msg.get("gui-history-item-rounds", "rounds", String.valueOf(record.getRounds())),
                        msg.get("gui-history-item-runoff", "runoff",
                                record.hadRunoff() ? msg.raw("word-yes") : msg.raw("word-no")))
                .build());

        // Entries fill slots 9 to 44, the four middle rows, so at most 36 are shown; with 40
        // entries, the last 4 are not displayed.
        int slot = 9;
        for (ElectionRecord.Entry entry : record.getEntries()) {
            if (slot >= 45) break;
            List<String> lore = new ArrayList<>();
            // A blank party name is shown with the "no party" label.
            String party = entry.getPartyName().isBlank()
                    ? msg.raw("gui-candidate-party-none") : entry.getPartyName();
            lore.add(msg.get("gui-results-entry-party", "party", "&f" + party));
            // Locale.US forces a decimal point, so a percentage of 42.857 is shown as "42.9"
            // whatever the server locale is.
            lore.add(msg.get("gui-results-entry-votes",
                    "votes", String.valueOf(entry.getVotes()),
                    "percent", String.format(Locale.US, "%.1f", entry.getPercentage())));

            // The rank comes from the stored entry, not from the slot position.
            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(msg.get("gui-results-entry-name",
                            "rank", String.valueOf(entry.getRank()),
                            "player", entry.getPlayerName()))
                    .lore(lore).build());
            slot++;
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-history-back")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == SLOT_BACK) {
            // If no return action was given, back just closes the inventory.
            if (returnAction != null) returnAction.accept(player);
            else player.closeInventory();
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
