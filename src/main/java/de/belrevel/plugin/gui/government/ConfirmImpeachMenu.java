/*
 * Confirmation screen for removing an office holder, acting only for players with the admin
 * permission. open shows the office and holder name with yes and no dyes. A click re-reads the
 * office by id and falls back to the government overview if it was deleted. Yes passes the office
 * id to the GUI listener to ask for a reason, rather than removing the holder here; no returns to
 * the office detail view.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public class ConfirmImpeachMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    private static final int SLOT_YES = 11;
    private static final int SLOT_NO = 15;

    private final BelreVelPlugin plugin;
    private final Office office;
    private Inventory inventory;

    public ConfirmImpeachMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, msg.raw("gui-confirm-impeach-title"));
        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.PAPER)
                .name(msg.raw("gui-confirm-impeach-text"))
                .lore("&e" + office.getName() + " &7- &f" + office.getHolderName()).build());
        inventory.setItem(SLOT_YES, ItemBuilder.of(Material.LIME_DYE)
                .name(msg.raw("gui-confirm-yes")).build());
        inventory.setItem(SLOT_NO, ItemBuilder.of(Material.RED_DYE)
                .name(msg.raw("gui-confirm-no")).build());
        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil msg = plugin.getMessageUtil();

        if (!player.hasPermission("belrevel.admin")) {
            return;
        }

        Office fresh = plugin.getGovernmentManager().getOffice(office.getId());
        if (fresh == null) {
            new GovernmentMenu(plugin).open(player);
            return;
        }

        if (slot == SLOT_YES) {
            // The vacancy check runs on the fresh office because the holder may have left since
            // the menu opened. With no one to remove, the player is sent back to the detail view.
            if (fresh.isVacant()) {
                msg.send(player, "gov-office-vacant-action");
                new OfficeDetailMenu(plugin, fresh).open(player);
                return;
            }
            plugin.getGuiListener().startImpeachReason(player, fresh.getId());
        } else if (slot == SLOT_NO) {
            new OfficeDetailMenu(plugin, fresh).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
