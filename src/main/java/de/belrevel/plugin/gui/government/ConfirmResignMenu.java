/*
 * Lets an office holder give up their own office after a yes/no confirmation. Each click re-reads
 * the office by id, so the holder check and the resignation work on current data. If the office is
 * gone, the player lands on the government overview. Yes resigns, messages the player, optionally
 * broadcasts and returns to the overview; no returns to the office detail view.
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

/** Sicherheitsabfrage bevor ein Halter selbst sein Amt niederlegt. */
public class ConfirmResignMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    private static final int SLOT_YES = 11;
    private static final int SLOT_NO = 15;

    private final BelreVelPlugin plugin;
    private final Office office;
    private Inventory inventory;

    public ConfirmResignMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, msg.raw("gui-confirm-resign-title"));
        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.PAPER)
                .name(msg.raw("gui-confirm-resign-text"))
                .lore("&e" + office.getName()).build());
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

        Office fresh = plugin.getGovernmentManager().getOffice(office.getId());
        if (fresh == null) {
            new GovernmentMenu(plugin).open(player);
            return;
        }

        if (slot == SLOT_YES) {
            // The vacancy test comes first, so getHolderUuid is only read when the office has a
            // holder. Anyone but the current holder, admins included, is turned away.
            boolean isHolder = !fresh.isVacant()
                    && fresh.getHolderUuid().equals(player.getUniqueId());
            if (!isHolder) {
                msg.send(player, "gov-not-holder");
                new OfficeDetailMenu(plugin, fresh).open(player);
                return;
            }
            // Name and holder are read before resign, so the broadcast names the outgoing holder
            // whatever resign changes on the office.
            String officeName = fresh.getName();
            String holderName = fresh.getHolderName();
            // An empty string is passed as the reason text for a self-resignation.
            plugin.getGovernmentManager().resign(fresh, "");
            msg.send(player, "gov-resigned-self");
            // Broadcasts are on unless government.broadcasts is set to false.
            if (plugin.getConfig().getBoolean("government.broadcasts", true)) {
                Bukkit.broadcastMessage(msg.prefix()
                        + msg.get("gov-resigned-broadcast", "player", holderName, "office", officeName));
            }
            new GovernmentMenu(plugin).open(player);
        } else if (slot == SLOT_NO) {
            new OfficeDetailMenu(plugin, fresh).open(player);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
