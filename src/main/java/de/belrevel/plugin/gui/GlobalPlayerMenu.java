/*
 * Builds a 54-slot view that merges candidates from every election into one head per player UUID,
 * showing summed votes and the names of the elections they appear in. open() first folds all
 * elections into three insertion-ordered maps keyed by UUID, then draws one head per map entry
 * into the top five rows. onClick reacts only to the arrow in the bottom row, which leads to
 * AdminMainMenu. The inventory field is replaced on each open() and returned by getInventory().
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * GUI that lists every candidate (player) across all elections.
 * Each head shows their total votes and the elections they are running in.
 */
public class GlobalPlayerMenu implements GUIHolder {

    /**
     * Centre of the bottom row (row six, column five); heads stop at slot 44, so they never land
     * here.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private Inventory inventory;

    public GlobalPlayerMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 54,
                m.raw("gui-global-players-title"));

        // Gather unique candidates across all elections
        Map<UUID, String> uuidToName = new LinkedHashMap<>();
        // LinkedHashMap keeps the order in which each UUID was first met, so heads appear in
        // election order, then candidate order within each election.
        Map<UUID, List<String>> uuidToElections = new LinkedHashMap<>();
        Map<UUID, Integer> uuidToTotalVotes = new LinkedHashMap<>();

        for (Election e : plugin.getElectionManager().getAllElections()) {
            for (Candidate c : e.getCandidates()) {
                UUID u = c.getPlayerUuid();
                // The first name seen for a UUID wins; a different stored name in a later election
                // does not change the label.
                uuidToName.putIfAbsent(u, c.getPlayerName());
                uuidToElections.computeIfAbsent(u, k -> new ArrayList<>()).add(e.getName());
                // Votes add up across elections: a player with 3 votes in one election and 5 in
                // another shows 8.
                uuidToTotalVotes.merge(u, c.getVotes(), Integer::sum);
            }
        }

        int slot = 0;
        for (Map.Entry<UUID, String> entry : uuidToName.entrySet()) {
            // Only 45 heads fit above the bottom row; further candidates are not shown.
            if (slot >= 45)
                break;
            UUID u = entry.getKey();
            OfflinePlayer off = Bukkit.getOfflinePlayer(u);
            List<String> lore = new ArrayList<>();
            lore.add(m.get("gui-global-players-votes", "votes",
                    String.valueOf(uuidToTotalVotes.getOrDefault(u, 0))));
            lore.add(m.raw("gui-global-players-elections-label"));
            // Every UUID in uuidToName also got an entry here in the loop above, so the empty
            // default is not reached.
            for (String en : uuidToElections.getOrDefault(u, List.of())) {
                lore.add("&8- &7" + en);
            }
            ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(off)
                    .name("&e" + entry.getValue())
                    .lore(lore)
                    .build();
            inventory.setItem(slot++, head);
        }

        // slot stays 0 only when no election has any candidate; the barrier then sits at slot 22,
        // the middle of the third row.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(m.raw("gui-global-players-empty-title"))
                    .lore(m.getLoreLines("gui-global-players-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(m.raw("gui-back-main")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        // Every other slot, heads included, is ignored.
        if (e.getSlot() == SLOT_BACK) {
            new AdminMainMenu(plugin).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
