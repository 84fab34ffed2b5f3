/*
 * Builds a three-row admin hub for one election and sends each click to a sub-menu. open places
 * seven items at fixed slots, reading labels from MessageUtil and the assigned office from the
 * government manager. onClick looks the election up again by name before dispatching, so sub-menus
 * get the manager's current instance rather than the one captured at construction. Sub-menus that
 * take a return callback get one that rebuilds this hub, while the back slot opens the election
 * edit menu. The inventory field is set only in open, so getInventory returns null until the first
 * open.
 */
package de.belrevel.plugin.gui.advanced;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.EditElectionMenu;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.gui.government.OfficeSelectMenu;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Central admin hub for all advanced (BelreVel) features of a single
 * election:
 * <ul>
 *   <li>Postal vote scheduler</li>
 *   <li>Runoff rounds configuration</li>
 *   <li>Results visualization</li>
 *   <li>CSV/JSON export</li>
 *   <li>Election history</li>
 * </ul>
 */
public class AdvancedElectionMenu implements GUIHolder {

    // Wide layout (27 slots = 3 rows) 
    private static final int SLOT_POSTAL  = 10;
    /**
     * Postal, rounds, results and export sit in the middle row (slots 9–17), and history, office
     * and back sit in the bottom row, where 26 is the last slot. The onClick switch matches these
     * same constants, so moving an item means changing only its constant.
     */
    private static final int SLOT_ROUNDS  = 12;
    private static final int SLOT_RESULTS = 14;
    private static final int SLOT_EXPORT  = 16;
    private static final int SLOT_HISTORY = 22;
    private static final int SLOT_OFFICE  = 24;
    private static final int SLOT_BACK    = 26;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * Assigned on every open; Bukkit identifies the menu through this holder when routing clicks
     * back to onClick.
     */
    private Inventory inventory;

    public AdvancedElectionMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        // The title is filled from the message key, with the election's name substituted for the
        // "name" placeholder.
        inventory = Bukkit.createInventory(this, 27,
                msg.get("gui-advanced-title", "name", election.getName()));

        inventory.setItem(SLOT_POSTAL, ItemBuilder.of(Material.PAPER)
                .name(msg.raw("gui-advanced-postal-name"))
                .lore(msg.getLoreLines("gui-advanced-postal-lore"))
                .build());

        inventory.setItem(SLOT_ROUNDS, ItemBuilder.of(Material.GOLD_INGOT)
                .name(msg.raw("gui-advanced-rounds-name"))
                .lore(msg.getLoreLines("gui-advanced-rounds-lore"))
                .build());

        inventory.setItem(SLOT_RESULTS, ItemBuilder.of(Material.BOOK)
                .name(msg.raw("gui-advanced-results-name"))
                .lore(msg.getLoreLines("gui-advanced-results-lore"))
                .build());

        inventory.setItem(SLOT_EXPORT, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(msg.raw("gui-advanced-export-name"))
                .lore(msg.getLoreLines("gui-advanced-export-lore"))
                .build());

        inventory.setItem(SLOT_HISTORY, ItemBuilder.of(Material.FILLED_MAP)
                .name(msg.raw("gui-advanced-history-name"))
                .lore(msg.getLoreLines("gui-advanced-history-lore"))
                .build());

        // Office currently assigned to this election (if any)
        String officeName = msg.raw("gui-election-office-none");
        // The "none" label stays when the election has no office or when its office id no longer
        // resolves to an Office.
        if (election.hasOffice()) {
            Office office =
                    plugin.getGovernmentManager().getOffice(election.getOfficeId());
            if (office != null) officeName = office.getName();
        }
        // The lore is the current-office line, a blank spacer line, and only the first line of the
        // office lore key.
        inventory.setItem(SLOT_OFFICE, ItemBuilder.of(Material.GOLDEN_HELMET)
                .name(msg.raw("gui-election-office-name"))
                .lore(msg.get("gui-election-office-current", "office", officeName), "",
                        msg.getLoreLines("gui-election-office-lore")[0])
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-advanced-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil msg = plugin.getMessageUtil();

        // Always work on a fresh model instance by name
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        // If the election was removed after this menu opened, the player is told and nothing else
        // opens.
        if (fresh == null) {
            msg.send(player, "election-not-found", "name", election.getName());
            return;
        }

        switch (slot) {
            case SLOT_POSTAL ->
                    new PostalSettingsMenu(plugin, fresh).open(player);
            case SLOT_ROUNDS ->
                    new RoundsSettingsMenu(plugin, fresh).open(player);
            // The callback captures this click's fresh instance, so returning from results
            // rebuilds the hub around that same object.
            case SLOT_RESULTS ->
                    new ResultsMenu(plugin, fresh,
                            p -> new AdvancedElectionMenu(plugin, fresh).open(p)).open(player);
            case SLOT_EXPORT ->
                    new ExportMenu(plugin, fresh,
                            p -> new AdvancedElectionMenu(plugin, fresh).open(p)).open(player);
            case SLOT_HISTORY ->
                    new HistoryMenu(plugin,
                            p -> new AdvancedElectionMenu(plugin, fresh).open(p)).open(player);
            // After an office is chosen, the callback looks the election up by name again so the
            // rebuilt hub shows the newly assigned office.
            case SLOT_OFFICE -> new OfficeSelectMenu(plugin, fresh,
                    p -> new AdvancedElectionMenu(plugin, plugin.getElectionManager().getElection(fresh.getName())).open(p)).open(player);
            // Back is fixed to the edit menu rather than a callback, so this hub always returns
            // there.
            case SLOT_BACK ->
                    new EditElectionMenu(plugin, fresh).open(player);
            default -> { /* ignore */ }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
