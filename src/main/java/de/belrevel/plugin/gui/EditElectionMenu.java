/*
 * Shows the key data of one election in a 27-slot inventory and offers buttons to start it, end
 * it, or open the campaign settings and the advanced menu. open draws from the Election passed to
 * the constructor, while onClick first reloads the election by name from the election manager and
 * works only on that fresh copy. Start and end change the election through the manager and then
 * open a new instance of this menu, so the displayed status reflects the outcome. If the election
 * no longer exists, the click leads back to the election list.
 */
package de.belrevel.plugin.gui;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.advanced.AdvancedElectionMenu;
import de.belrevel.plugin.gui.campaign.CampaignSettingsMenu;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;
import de.belrevel.plugin.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Bearbeiten-Menue einer bestehenden Wahl: Anzeigen der aktuellen Eckdaten,
 * Starten, manuelles Beenden sowie Aufruf des erweiterten Menues und der
 * Wahlkampf-Einstellungen.
 */
public class EditElectionMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    private static final int SLOT_START = 11;
    private static final int SLOT_CAMPAIGN = 13;
    private static final int SLOT_END = 15;
    private static final int SLOT_ADVANCED = 22;
    private static final int SLOT_BACK = 26;

    private final BelreVelPlugin plugin;
    private final Election election;
    private Inventory inventory;

    public EditElectionMenu(BelreVelPlugin plugin, Election election) {
        this.plugin = plugin;
        this.election = election;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, messages.get("gui-edit-title", "name", election.getName()));

        // The pattern comes from the date-format config entry, falling back to dd.MM.yyyy HH:mm.
        // Start and end are epoch milliseconds, formatted in the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(plugin.getConfig().getString("date-format", "dd.MM.yyyy HH:mm"));

        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.CLOCK)
                .name("&e" + election.getName())
                .lore(messages.get("gui-main-item-status",
                                "status_color", StatusUtil.color(election.getStatus()),
                                "status", StatusUtil.label(messages, election.getStatus())),
                        messages.get("gui-main-item-start", "date", sdf.format(new Date(election.getStartTime()))),
                        messages.get("gui-main-item-end", "date", sdf.format(new Date(election.getEndTime()))))
                .build());

        // The start lore reads as enabled only for PENDING, the same condition onClick checks
        // before starting.
        inventory.setItem(SLOT_START, ItemBuilder.of(Material.LIME_DYE)
                .name(messages.raw("gui-admin-start-name"))
                .lore(election.getStatus() == ElectionStatus.PENDING
                        ? messages.raw("gui-admin-start-lore-enabled")
                        : messages.raw("gui-admin-start-lore-disabled"))
                .build());

        inventory.setItem(SLOT_CAMPAIGN, ItemBuilder.of(Material.ORANGE_BANNER)
                .name(messages.raw("gui-admin-campaign-name"))
                .lore(messages.getLoreLines("gui-admin-campaign-lore"))
                .build());

        // End is offered only for ACTIVE elections, so for CAMPAIGN and ENDED both the start and
        // end buttons show their disabled text.
        inventory.setItem(SLOT_END, ItemBuilder.of(Material.RED_DYE)
                .name(messages.raw("gui-admin-end-name"))
                .lore(election.getStatus() == ElectionStatus.ACTIVE
                        ? messages.raw("gui-admin-end-lore-enabled")
                        : messages.raw("gui-admin-end-lore-disabled"))
                .build());

        inventory.setItem(SLOT_ADVANCED, ItemBuilder.of(Material.COMPARATOR)
                .name(messages.raw("gui-admin-advanced-name"))
                .lore(messages.getLoreLines("gui-admin-advanced-lore"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-back-election"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // Reloading by name makes every action use the manager's current state instead of the
        // Election captured when the menu was opened.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            new ElectionsMenu(plugin).open(player);
            return;
        }

        // Navigation buttons are handled before the state-changing ones and do not depend on the
        // status.
        if (slot == SLOT_BACK) {
            new ElectionAdminMenu(plugin, fresh).open(player);
            return;
        }
        if (slot == SLOT_CAMPAIGN) {
            new CampaignSettingsMenu(plugin, fresh).open(player);
            return;
        }
        if (slot == SLOT_ADVANCED) {
            new AdvancedElectionMenu(plugin, fresh).open(player);
            return;
        }
        if (slot == SLOT_START) {
            // A start click outside PENDING returns with no message and leaves the menu as it is.
            // After an attempt the menu is rebuilt whether or not startElection reported success.
            if (fresh.getStatus() != ElectionStatus.PENDING) return;
            if (plugin.getElectionManager().startElection(fresh)) {
                messages.send(player, "election-started", "name", fresh.getName());
            }
            new EditElectionMenu(plugin, fresh).open(player);
            return;
        }
        if (slot == SLOT_END) {
            if (fresh.getStatus() != ElectionStatus.ACTIVE) return;
            if (plugin.getElectionManager().endElection(fresh)) {
                Candidate winner = fresh.getWinner();
                // The winner is announced only when there is one and at least one vote was cast. A
                // winner with 0 total votes still gets the no-votes message.
                if (winner != null && fresh.getTotalVotes() != 0) {
                    messages.send(player, "election-ended",
                            "name", fresh.getName(), "winner", winner.getPlayerName());
                } else {
                    messages.send(player, "election-ended-no-votes", "name", fresh.getName());
                }
            }
            new EditElectionMenu(plugin, fresh).open(player);
        }
    }

    public Inventory getInventory() {
        return inventory;
    }
}
