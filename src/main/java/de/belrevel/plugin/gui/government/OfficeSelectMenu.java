/*
 * Shows every office in a 54-slot chest so that an admin can link an election to one of them or
 * clear the link. Offices fill slots 0 to 44, and the "no office" and back buttons sit in the
 * bottom row. Clicking writes the chosen office id, or -1 for none, to the election through the
 * election manager, then hands the player to returnAction. The slot-to-office map is filled by
 * open and read by onClick, so clicks only resolve after open has run on the same instance.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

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
 * Verknüpft eine Wahl mit einem Amt. Der Gewinner der Wahl wird bei
 * Abschluss in dieses Amt eingesetzt. "Kein Amt" hebt die Verknüpfung auf.
 */
public class OfficeSelectMenu implements GUIHolder {

    /**
     * Sits in the bottom row, outside the 45 listing slots, so it never collides with an office
     * item.
     */
    private static final int SLOT_NONE = 47;
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Election election;
    private final Consumer<Player> returnAction;
    private Inventory inventory;
    /**
     * Maps an inventory slot to the id of the office displayed there; only slots holding an office
     * have an entry.
     */
    private final Map<Integer, Integer> slotToOfficeId = new HashMap<>();

    public OfficeSelectMenu(BelreVelPlugin plugin, Election election, Consumer<Player> returnAction) {
        this.plugin = plugin;
        this.election = election;
        this.returnAction = returnAction;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                messages.get("gui-office-select-title", "name", election.getName()));
        // Cleared so that slots from a previous open cannot resolve to offices that are no longer
        // listed there.
        slotToOfficeId.clear();

        List<Office> offices = plugin.getGovernmentManager().getAllOffices();
        int slot = 0;
        for (Office office : offices) {
            // Only the first 45 offices fit; any further offices cannot be selected from this
            // menu.
            if (slot >= 45) break;
            // Marks the office whose id equals the election's stored office id, so its lore says
            // it is the current choice.
            boolean current = office.getId() == election.getOfficeId();
            String holder = office.isVacant() ? messages.raw("gui-gov-office-vacant") : office.getHolderName();
            inventory.setItem(slot, ItemBuilder.of(GovernmentMenu.parseMaterial(office.getIcon()))
                    .name("&e" + office.getName())
                    .lore(messages.get("gui-gov-office-holder", "holder", holder), "",
                            messages.raw(current ? "gui-office-select-current" : "gui-office-select-click"))
                    .build());
            slotToOfficeId.put(slot, office.getId());
            slot++;
        }

        // With no offices, slot 22 is otherwise empty, and clicks on the placeholder find no map
        // entry.
        if (offices.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-gov-empty-title"))
                    .lore(messages.getLoreLines("gui-gov-empty"))
                    .build());
        }

        // "Kein Amt" ist markiert, wenn keine (gültige) Verknüpfung besteht.
        boolean none = offices.stream().noneMatch(o -> o.getId() == election.getOfficeId());
        // noneMatch is true for an empty office list and for a stored id such as -1, so both cases
        // highlight this button in lime.
        inventory.setItem(SLOT_NONE, ItemBuilder.of(none ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(messages.raw("gui-election-office-none"))
                .lore(messages.raw(none ? "gui-office-select-current" : "gui-office-select-click"))
                .build());
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-office-select-back")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Permission is checked again on click; menus can stay open after rights change.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        if (slot == SLOT_BACK) {
            returnAction.accept(player);
            return;
        }
        // The "none" slot maps to the sentinel -1; empty slots, the placeholder and out-of-map
        // slots give null and are ignored.
        Integer officeId = slot == SLOT_NONE ? Integer.valueOf(-1) : slotToOfficeId.get(slot);
        if (officeId == null) return;

        // Wahl und Amt frisch laden, bevor gespeichert wird.
        Election fresh = plugin.getElectionManager().getElection(election.getName());
        if (fresh == null) {
            messages.send(player, "election-not-found", "name", election.getName());
            return;
        }
        // Any negative id clears the link.
        if (officeId < 0) {
            plugin.getElectionManager().setOfficeId(fresh, -1);
            messages.send(player, "gui-office-select-cleared", "name", fresh.getName());
        } else {
            Office office = plugin.getGovernmentManager().getOffice(officeId);
            // The office was deleted after the menu opened, so a new menu is built on the fresh
            // election to show the current offices, and nothing is saved.
            if (office == null) {
                new OfficeSelectMenu(plugin, fresh, returnAction).open(player);
                return;
            }
            plugin.getElectionManager().setOfficeId(fresh, office.getId());
            messages.send(player, "gui-office-select-set", "name", fresh.getName(), "office", office.getName());
        }
        // Reached only after a successful save or clear; the not-found paths return earlier
        // without leaving the menu flow.
        returnAction.accept(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
