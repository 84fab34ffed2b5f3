/*
 * Draws every election as a coloured pane in a 54-slot view for any player and routes a click to
 * the menu that fits the election's current state. open() rebuilds slotMap so each slot index
 * points at the Election drawn there. onClick reads that map, re-fetches the election by name,
 * then picks postal voting, the candidate overview, the vote menu or the result list. Sub-menus
 * that take a return action get one that builds a new PlayerMainMenu, so each return redraws with
 * current data.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.advanced.PostalVoteMenu;
import de.belrevel.plugin.gui.campaign.CandidateOverviewMenu;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;
import de.belrevel.plugin.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Public, player-facing main menu of BelreVel.
 *
 * Shows all elections. Players can click an election to cast a postal
 * vote (if postal voting is open before the election), view the
 * candidates (during the campaign), vote (if active) or open the
 * read-only player list with results (if the election has ended).
 */
public class PlayerMainMenu implements GUIHolder {

    private final BelreVelPlugin plugin;
    private Inventory inventory;

    /** Clickable slots → election mapping, rebuilt each open. */
    private final Map<Integer, Election> slotMap = new HashMap<>();

    public PlayerMainMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        List<Election> elections = plugin.getElectionManager().getAllElections();

        this.inventory = Bukkit.createInventory(this, 54,
                m.raw("gui-player-main-title"));

        // Pattern comes from the config key date-format, defaulting to day.month.year hour:minute;
        // one formatter per open() serves both dates of every item, and start and end times are
        // read as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(
                plugin.getConfig().getString("date-format", "dd.MM.yyyy HH:mm"));

        // Cleared before refilling so entries from a previous open() on this instance don't
        // survive.
        slotMap.clear();
        int slot = 0;
        for (Election e : elections) {
            // Top five rows only; elections after the 45th get no pane and can't be clicked.
            if (slot >= 45)
                break;

            // Switch expression covering all four statuses: pane colour runs yellow, orange, lime,
            // red from PENDING to ENDED.
            Material mat = switch (e.getStatus()) {
                case PENDING -> Material.YELLOW_STAINED_GLASS_PANE;
                case CAMPAIGN -> Material.ORANGE_STAINED_GLASS_PANE;
                case ACTIVE -> Material.LIME_STAINED_GLASS_PANE;
                case ENDED -> Material.RED_STAINED_GLASS_PANE;
            };

            String actionLine;
            // Postal voting wins only before voting starts: a PENDING or CAMPAIGN election with
            // postal open shows the postal line, while ACTIVE and ENDED always show their own line
            // whatever isPostalOpen returns.
            if (e.getStatus() != ElectionStatus.ACTIVE
                    && e.getStatus() != ElectionStatus.ENDED
                    && e.isPostalOpen()) {
                actionLine = m.raw("gui-player-postal-open");
            } else {
                actionLine = switch (e.getStatus()) {
                    case PENDING -> m.raw("gui-player-not-started");
                    case CAMPAIGN -> m.raw("gui-player-campaign");
                    case ACTIVE -> m.raw("gui-player-click-vote");
                    case ENDED -> m.raw("gui-player-click-results");
                };
            }

            ItemStack item = ItemBuilder.of(mat)
                    .name("&e" + e.getName())
                    .lore(
                            m.get("gui-main-item-status",
                                    "status_color", StatusUtil.color(e.getStatus()),
                                    "status", StatusUtil.label(m, e.getStatus())),
                            m.get("gui-main-item-candidates",
                                    "count", String.valueOf(e.getCandidates().size())),
                            m.get("gui-main-item-start",
                                    "date", sdf.format(new Date(e.getStartTime()))),
                            m.get("gui-main-item-end",
                                    "date", sdf.format(new Date(e.getEndTime()))),
                            "",
                            actionLine)
                    .build();
            // The item's slot and its map entry must stay in step; onClick relies on slotMap alone
            // to find the election.
            inventory.setItem(slot, item);
            slotMap.put(slot, e);
            slot++;
        }

        // Only when there are no elections at all; the book then fills slot 22.
        if (elections.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BOOK)
                    .name(m.raw("gui-main-empty-title"))
                    .lore(m.getLoreLines("gui-player-empty"))
                    .build());
        }

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        // Slots without an entry, such as empty slots or the book, map to null and are ignored.
        Election election = slotMap.get(e.getSlot());
        if (election == null)
            return;

        // Re-fetch: election state may have changed since the menu was opened
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            plugin.getMessageUtil().send(player, "election-not-found", "name", election.getName());
            // Redraws this same instance, which clears slotMap, so the vanished election's pane
            // disappears.
            open(player);
            return;
        }

        // Same postal rule as in open(), but applied to the re-fetched election, so the action
        // follows the current state even if the pane's text is out of date.
        if (fresh.getStatus() != ElectionStatus.ACTIVE
                && fresh.getStatus() != ElectionStatus.ENDED
                && fresh.isPostalOpen()) {
            new PostalVoteMenu(plugin, fresh,
                    p -> new PlayerMainMenu(plugin).open(p)).open(player);
            return;
        }

        switch (fresh.getStatus()) {
            // PENDING without postal voting only sends a message; this menu stays open.
            case PENDING -> plugin.getMessageUtil().send(player, "vote-invalid-time");
            case CAMPAIGN -> new CandidateOverviewMenu(plugin, fresh,
                    p -> new PlayerMainMenu(plugin).open(p)).open(player);
            // VoteMenu is the only target here built without a return action.
            case ACTIVE -> new VoteMenu(plugin, fresh).open(player);
            case ENDED -> new PlayerListMenu(plugin, fresh,
                    p -> new PlayerMainMenu(plugin).open(p)).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
