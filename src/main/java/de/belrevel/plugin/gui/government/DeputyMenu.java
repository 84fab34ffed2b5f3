/*
 * Manages the deputy of one office. open shows the current deputy, a set button, a back arrow and,
 * only when a deputy exists, a clear button. onClick re-reads the office by id, lets only its
 * current holder or an admin act, and sends everyone else to the office detail view. Setting a
 * deputy is handed to the GUI listener with the office id, so the name is entered outside this
 * menu. Clearing happens at once through the government manager.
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

/** Stellvertreter-Verwaltung eines Amts: setzen oder entfernen. */
public class DeputyMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    private static final int SLOT_SET = 11;
    private static final int SLOT_CLEAR = 15;
    private static final int SLOT_BACK = 22;

    private final BelreVelPlugin plugin;
    /**
     * Snapshot used only for drawing and for its id; clicks always work on a fresh lookup.
     */
    private final Office office;
    private Inventory inventory;

    public DeputyMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                msg.get("gui-deputy-title", "name", office.getName()));

        // Falls back to the configured none text when the office has no deputy.
        String current = office.hasDeputy() ? office.getDeputyName()
                : msg.raw("gui-gov-office-deputy-none");
        inventory.setItem(SLOT_INFO, ItemBuilder.of(Material.PLAYER_HEAD)
                .name("&e" + office.getName())
                .lore(msg.get("gui-deputy-current", "deputy", current)).build());

        inventory.setItem(SLOT_SET, ItemBuilder.of(Material.LIME_DYE)
                .name(msg.raw("gui-deputy-set"))
                .lore(msg.getLoreLines("gui-deputy-set-lore")).build());

        if (office.hasDeputy()) {
            inventory.setItem(SLOT_CLEAR, ItemBuilder.of(Material.RED_DYE)
                    .name(msg.raw("gui-deputy-clear")).build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(msg.raw("gui-deputy-back")).build());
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

        // The vacancy test guards the UUID comparison. A vacant office has no holder, so only
        // admins get past this check.
        boolean isHolder = !fresh.isVacant() && fresh.getHolderUuid().equals(player.getUniqueId());
        boolean admin = player.hasPermission("belrevel.admin");
        if (!isHolder && !admin) {
            new OfficeDetailMenu(plugin, fresh).open(player);
            return;
        }

        switch (slot) {
            case SLOT_SET -> plugin.getGuiListener().startDeputyName(player, fresh.getId());
            case SLOT_CLEAR -> {
                plugin.getGovernmentManager().clearDeputy(fresh);
                msg.send(player, "gov-deputy-cleared");
                // The office is looked up again after clearDeputy, so the redrawn menu reflects
                // the removal and drops the clear button.
                new DeputyMenu(plugin, plugin.getGovernmentManager().getOffice(fresh.getId())).open(player);
            }
            case SLOT_BACK -> new OfficeDetailMenu(plugin, fresh).open(player);
            default -> { }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
