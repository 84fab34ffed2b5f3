/*
 * Renders the candidates of one election as heads with their vote counts in a 54-slot view and
 * handles its back arrow. The heads and counts come from the Election object passed in, while the
 * back click looks the election up again by name. On back, a caller-supplied returnAction takes
 * over; otherwise permission and whether the election still exists decide the target.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Simple GUI that shows all candidates of an election as player heads,
 * together with their vote counts.
 *
 * The back button runs the given return action; without one, admins
 * return to the player management menu of the same election and
 * everyone else to their main menu.
 */
public class PlayerListMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Election election;
    /**
     * May be null (two-argument constructor); onClick then falls back to its own routing.
     */
    private final Consumer<Player> returnAction;
    private Inventory inventory;

    public PlayerListMenu(BelreVelPlugin plugin, Election election,
                          Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public PlayerListMenu(BelreVelPlugin plugin, Election election) {
        this(plugin, election, null);
    }

    public void open(Player player) {
        MessageUtil m = plugin.getMessageUtil();
        this.inventory = Bukkit.createInventory(this, 54,
                m.get("gui-list-player-title", "name", election.getName()));

        int slot = 0;
        for (Candidate c : election.getCandidates()) {
            // Heads fill slots 0 to 44 in candidate order; candidates past the 45th are not shown.
            if (slot >= 45)
                break;
            OfflinePlayer off = Bukkit.getOfflinePlayer(c.getPlayerUuid());
            ItemStack icon = ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(off)
                    .name("&e" + c.getPlayerName())
                    .lore(m.get("gui-admin-candidate-votes", "votes",
                            String.valueOf(c.getVotes())))
                    .build();
            inventory.setItem(slot++, icon);
        }

        // No candidates: a barrier goes to slot 22 in place of the heads.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(m.raw("gui-list-player-empty-title"))
                    .lore(m.getLoreLines("gui-list-player-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(m.raw("gui-playermgmt-back-name")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent e) {
        // Only the arrow at slot 49 does anything; clicks on heads are ignored.
        if (e.getSlot() != SLOT_BACK)
            return;
        if (returnAction != null) {
            returnAction.accept(player);
            return;
        }
        // Default fallback for standalone usage
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        // The election is no longer found by name, so there is no management menu to return to.
        if (fresh == null) {
            openMainFor(player);
            return;
        }
        // Admins return to PlayerManagementMenu built from the re-fetched election, so its enabled
        // buttons match the current status.
        if (player.hasPermission("belrevel.admin")) {
            new PlayerManagementMenu(plugin, fresh).open(player);
        } else {
            openMainFor(player);
        }
    }

    /**
     * Shared fallback: admins go to AdminMainMenu, everyone else to PlayerMainMenu.
     */
    private void openMainFor(Player player) {
        if (player.hasPermission("belrevel.admin")) {
            new AdminMainMenu(plugin).open(player);
        } else {
            new PlayerMainMenu(plugin).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
