/*
 * Lists past and current office terms as map items in a 54-slot menu, either for all offices or,
 * when officeName is set, for one office. open fetches up to a configured number of records from
 * the government manager and turns each into an item via buildItem. The items fill slots in order
 * up to the end of the fifth row, and the bottom row holds only the back arrow. Only back reacts
 * to clicks, running returnAction or, if it is null, opening the government overview.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.GovernmentRecord;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Historie-Menü: entweder globale Historie oder die eines einzelnen Amts. */
public class GovernmentHistoryMenu implements GUIHolder {

    /**
     * Slot 49 is the middle of the sixth row, outside the 45 record slots 0 to 44.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final String officeName;
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public GovernmentHistoryMenu(BelreVelPlugin plugin, String officeName,
                                 Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.officeName = officeName;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54, msg.raw("gui-govhistory-title"));

        // A missing key gives 200, and zero or negative values are also replaced by 200, so the
        // request limit is always positive.
        int max = plugin.getConfig().getInt("government.max-history", 200);
        if (max <= 0) {
            max = 200;
        }
        List<GovernmentRecord> history = officeName == null
                ? plugin.getGovernmentManager().getHistory(max)
                : plugin.getGovernmentManager().getHistoryForOffice(officeName, max);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        int slot = 0;
        for (GovernmentRecord record : history) {
            // At most 45 records fit above the back row. Example: with 60 records returned, slots
            // 0 to 44 show the first 45 and the other 15 are not displayed.
            if (slot >= 45) {
                break;
            }
            inventory.setItem(slot, buildItem(record, msg, sdf));
            slot++;
        }

        if (history.isEmpty()) {
            // Slot 22 is the centre of the top three rows and holds the placeholder when nothing
            // was found.
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(msg.raw("gui-govhistory-empty-title"))
                    .lore(msg.getLoreLines("gui-govhistory-empty")).build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-govhistory-back")).build());

        player.openInventory(inventory);
    }

    private ItemStack buildItem(GovernmentRecord record, MessageUtil msg, SimpleDateFormat sdf) {
        List<String> lore = new ArrayList<>();
        lore.add(msg.get("gui-govhistory-office", "office", record.getOfficeName()));
        lore.add(msg.get("gui-govhistory-holder", "holder", record.getHolderName()));
        // Optional parts are dropped when blank. Because isBlank is called directly, deputy name,
        // party name and reason text must be non-null.
        if (!record.getDeputyName().isBlank()) {
            lore.add(msg.get("gui-govhistory-deputy", "deputy", record.getDeputyName()));
        }
        if (!record.getPartyName().isBlank()) {
            lore.add(msg.get("gui-govhistory-party", "party", record.getPartyName()));
        }
        // Start and end are epoch milliseconds. Zero or less leaves that line out, while duration
        // and end reason are always listed.
        if (record.getTermStart() > 0) {
            lore.add(msg.get("gui-govhistory-start",
                    "date", sdf.format(new Date(record.getTermStart()))));
        }
        if (record.getTermEnd() > 0) {
            lore.add(msg.get("gui-govhistory-end",
                    "date", sdf.format(new Date(record.getTermEnd()))));
        }
        lore.add(msg.get("gui-govhistory-duration",
                "time", GovernmentMenu.formatDuration(record.getDurationMillis())));
        lore.add(msg.get("gui-govhistory-reason",
                "reason", reasonLabel(record.getEndReason(), msg)));
        if (!record.getReasonText().isBlank()) {
            lore.add("&7\"" + record.getReasonText() + "&7\"");
        }
        return ItemBuilder.of(Material.FILLED_MAP)
                .name("&e" + record.getHolderName() + " &7- &f" + record.getOfficeName())
                .lore(lore).build();
    }

    private String reasonLabel(GovernmentRecord.EndReason reason, MessageUtil msg) {
        // The switch expression covers all five end reasons without a default. Adding a constant
        // to EndReason therefore makes this fail to compile until it gets a label.
        return switch (reason) {
            case TERM_ENDED -> msg.raw("gov-reason-term-ended");
            case RESIGNED -> msg.raw("gov-reason-resigned");
            case IMPEACHED -> msg.raw("gov-reason-impeached");
            case REPLACED -> msg.raw("gov-reason-replaced");
            case ONGOING -> msg.raw("gov-reason-ongoing");
        };
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        if (event.getSlot() == SLOT_BACK) {
            if (returnAction != null) {
                returnAction.accept(player);
            } else {
                new GovernmentMenu(plugin).open(player);
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
