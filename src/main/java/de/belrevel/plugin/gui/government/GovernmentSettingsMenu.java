/*
 * Shows admin toggles for boolean government config paths as lime (on) or gray (off) dye, a
 * display-only LuckPerms status and a back button. addToggle draws each toggle and records its
 * slot and config path. onClick flips the value at that path, saves the config and calls open
 * again to redraw. Drawing and toggling both read a missing key as true, so the first click on an
 * absent key writes false.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Admin-Menü für die Regierungs-Einstellungen. Komfort-Toggles für häufig
 * genutzte Config-Werte.
 */
public class GovernmentSettingsMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Slot to config path for every toggle. It is rebuilt on each open, and onClick uses it to
     * decide which key a click flips.
     */
    private final Map<Integer, String> slotToPath = new HashMap<>();

    public GovernmentSettingsMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54, messages.raw("gui-govsettings-title"));
        // Cleared before the toggles register again, so only slots drawn in this pass stay
        // clickable.
        slotToPath.clear();

        addToggle(10, "government.enabled", "gui-govsettings-enabled", messages);
        addToggle(11, "government.auto-appoint", "gui-govsettings-autoappoint", messages);
        addToggle(12, "government.deputies-enabled", "gui-govsettings-deputies", messages);
        addToggle(13, "government.auto-deputy-takeover", "gui-govsettings-autotakeover", messages);
        addToggle(14, "government.allow-resign", "gui-govsettings-resign", messages);
        addToggle(15, "government.allow-impeach", "gui-govsettings-impeach", messages);
        addToggle(16, "government.save-history", "gui-govsettings-history", messages);

        // Broadcasts-Bereich in zweiter Reihe
        addToggle(19, "government.broadcasts", "gui-govsettings-broadcasts", messages);
        addToggle(20, "government.swearing-in.sound", "gui-govsettings-sound", messages);
        addToggle(21, "government.swearing-in.fireworks", "gui-govsettings-fireworks", messages);

        // LuckPerms-Status (nur Anzeige)
        boolean lpAvailable = plugin.getLuckPermsHook().isAvailable();
        // The LuckPerms item in slot 23 is never put into slotToPath, so clicking it changes
        // nothing.
        inventory.setItem(23, ItemBuilder.of(lpAvailable ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(messages.get("gui-govsettings-luckperms", "value",
                        lpAvailable ? messages.raw("gui-value-on") : messages.raw("gui-value-off")))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-govsettings-back")).build());

        player.openInventory(inventory);
    }

    private void addToggle(int slot, String path, String nameKey, MessageUtil messages) {
        // The default of true must match the one in onClick; otherwise an absent key would show
        // one state and flip from another.
        boolean value = plugin.getConfig().getBoolean(path, true);
        String display = value ? messages.raw("gui-value-on") : messages.raw("gui-value-off");
        inventory.setItem(slot, ItemBuilder.of(value ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(messages.get(nameKey, "value", display))
                .lore(messages.raw("gui-govsettings-hint"))
                .build());
        // Registering the path is what makes the slot clickable; an item drawn without this line
        // would be inert.
        slotToPath.put(slot, path);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Non-admins are ignored for every slot, including back.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        if (slot == SLOT_BACK) {
            new GovernmentMenu(plugin).open(player);
            return;
        }
        String path = slotToPath.get(slot);
        if (path == null) return;
        // The value is read from the config again instead of being taken from the drawn item, so
        // the flip is based on the current config value.
        boolean current = plugin.getConfig().getBoolean(path, true);
        plugin.getConfig().set(path, !current);
        // Every click writes the config to disk immediately.
        plugin.saveConfig();
        // Reopening builds a new inventory, so the dye and label show the value that was just
        // saved.
        open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
