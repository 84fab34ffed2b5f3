/*
 * Lists the elections, at most 45, as coloured panes in a 54-slot inventory, with a create button
 * and a back arrow in the bottom row. open records in slotMap which election sits in which slot.
 * onClick uses that mapping, then reloads the election by name so that the admin menu works on
 * current data. The create button switches to chat input through the GUI listener instead of
 * opening another inventory.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Election;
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
 * Listet die Wahlen samt Status; ein Klick oeffnet die Verwaltung der
 * jeweiligen Wahl, zusaetzlich kann eine neue Wahl angelegt werden.
 */
public class ElectionsMenu implements GUIHolder {

    /**
     * Slots 0 to 44, the top five rows, hold elections, and slot 45, the first slot of the bottom
     * row, holds the back arrow. Because the loop stops before index 45, the two never overlap.
     */
    private static final int ELECTION_SLOTS = 45;
    private static final int SLOT_CREATE = 49;
    private static final int SLOT_BACK = 45;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Maps each slot to the Election drawn there. open clears and refills it, so it holds the
     * objects as they were when the list was built.
     */
    private final Map<Integer, Election> slotMap = new HashMap<>();

    public ElectionsMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        List<Election> elections = plugin.getElectionManager().getAllElections();
        inventory = Bukkit.createInventory(this, 54, messages.raw("gui-elections-title"));

        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfig().getString("date-format", "dd.MM.yyyy HH:mm"));
        slotMap.clear();
        int slot = 0;
        for (Election election : elections) {
            if (slot >= ELECTION_SLOTS) break;
            // The switch has no default, so it must cover every status: yellow for pending, orange
            // for campaign, lime for active, red for ended.
            Material material = switch (election.getStatus()) {
                case PENDING -> Material.YELLOW_STAINED_GLASS_PANE;
                case CAMPAIGN -> Material.ORANGE_STAINED_GLASS_PANE;
                case ACTIVE -> Material.LIME_STAINED_GLASS_PANE;
                case ENDED -> Material.RED_STAINED_GLASS_PANE;
            };
            // The lore lists status, candidate count, total votes, start and end, then an empty
            // string as a blank line before the click hint.
            ItemStack item = ItemBuilder.of(material)
                    .name("&e" + election.getName())
                    .lore(messages.get("gui-main-item-status",
                                    "status_color", StatusUtil.color(election.getStatus()),
                                    "status", StatusUtil.label(messages, election.getStatus())),
                            messages.get("gui-main-item-candidates", "count", String.valueOf(election.getCandidates().size())),
                            messages.get("gui-main-item-votes", "count", String.valueOf(election.getTotalVotes())),
                            messages.get("gui-main-item-start", "date", sdf.format(new Date(election.getStartTime()))),
                            messages.get("gui-main-item-end", "date", sdf.format(new Date(election.getEndTime()))),
                            "",
                            messages.raw("gui-main-item-click-manage"))
                    .build();
            inventory.setItem(slot, item);
            slotMap.put(slot, election);
            slot++;
        }

        // The placeholder in slot 22 appears only when there are no elections at all.
        if (elections.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BOOK)
                    .name(messages.raw("gui-main-empty-title"))
                    .lore(messages.getLoreLines("gui-main-empty"))
                    .build());
        }

        inventory.setItem(SLOT_CREATE, ItemBuilder.of(Material.EMERALD_BLOCK)
                .name(messages.raw("gui-main-create-name"))
                .lore(messages.getLoreLines("gui-main-create-lore"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-back-main"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        if (slot == SLOT_BACK) {
            new AdminMainMenu(plugin).open(player);
            return;
        }
        if (slot == SLOT_CREATE) {
            // The inventory is closed first so the player can answer the name prompt in chat. The
            // prompt is sent with the prefix and the cancel hint appended.
            player.closeInventory();
            plugin.getGuiListener().startElectionCreation(player.getUniqueId());
            player.sendMessage(messages.prefix() + messages.raw("prompt-election-name") + messages.raw("prompt-cancel-hint"));
            return;
        }

        Election election = slotMap.get(slot);
        if (election == null) return;
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            // If the election has vanished since the list was drawn, the list is rebuilt, which
            // also refreshes slotMap.
            open(player);
            return;
        }
        new ElectionAdminMenu(plugin, fresh).open(player);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
