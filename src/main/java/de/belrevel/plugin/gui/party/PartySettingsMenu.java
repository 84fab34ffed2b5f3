/*
 * Admin menu that shows the current party rules from the plugin config in a 27-slot chest and
 * edits them by clicking. open reads every value fresh from the config into the item names.
 * onClick changes one config path per click through toggle, addInt or the cost branch, saves the
 * config file at once and calls open again so the labels show the new value. Left clicks raise
 * numbers and right clicks lower them, while clicks by players without the admin permission change
 * nothing.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Alle Regelungen ändern – admin only. */
public class PartySettingsMenu implements GUIHolder {

    /**
     * Slots 10–16 fill the second row and 19–20 start the third row of the 27-slot inventory;
     * onClick dispatches on these same constants, so moving an item only needs a change here.
     */
    private static final int SLOT_ENABLED = 10;
    private static final int SLOT_MAX_PARTIES = 11;
    private static final int SLOT_MAX_MEMBERS = 12;
    private static final int SLOT_MAX_DEPUTIES = 13;
    private static final int SLOT_COST_ENABLED = 14;
    private static final int SLOT_COST_AMOUNT = 15;
    private static final int SLOT_DUP_COLORS = 16;
    private static final int SLOT_INVITE_DURATION = 19;
    private static final int SLOT_ARCHIVE = 20;

    /**
     * Last slot of the third row.
     */
    private static final int SLOT_BACK = 26;

    private final BelreVelPlugin plugin;
    /**
     * Rebuilt on every open call and null until the first one; getInventory returns this instance.
     */
    private Inventory inventory;

    public PartySettingsMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        FileConfiguration cfg = plugin.getConfig();
        // Passing this as holder ties the created inventory to this menu object.
        inventory = Bukkit.createInventory(this, 27, msg.raw("gui-party-settings-title"));

        // Boolean settings show a lime dye when on and a gray dye when off; the value is read
        // twice, once for the material and once for the label.
        inventory.setItem(SLOT_ENABLED, ItemBuilder.of(cfg.getBoolean("parties.enabled") ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-party-setting-enabled", "value", onOff(cfg.getBoolean("parties.enabled"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_MAX_PARTIES, ItemBuilder.of(Material.PAPER)
                .name(msg.get("gui-party-setting-max-parties", "value", String.valueOf(cfg.getInt("parties.max-parties"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_MAX_MEMBERS, ItemBuilder.of(Material.PAPER)
                .name(msg.get("gui-party-setting-max-members", "value", String.valueOf(cfg.getInt("parties.max-members"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_MAX_DEPUTIES, ItemBuilder.of(Material.PAPER)
                .name(msg.get("gui-party-setting-max-deputies", "value", String.valueOf(cfg.getInt("parties.max-deputies"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_COST_ENABLED, ItemBuilder.of(cfg.getBoolean("parties.cost-enabled") ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-party-setting-cost-enabled", "value", onOff(cfg.getBoolean("parties.cost-enabled"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        // Read with getDouble, so the label carries a decimal part, e.g. 500.0.
        inventory.setItem(SLOT_COST_AMOUNT, ItemBuilder.of(Material.GOLD_INGOT)
                .name(msg.get("gui-party-setting-cost-amount", "value", String.valueOf(cfg.getDouble("parties.cost-amount"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_DUP_COLORS, ItemBuilder.of(cfg.getBoolean("parties.allow-duplicate-colors") ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-party-setting-dup-colors", "value", onOff(cfg.getBoolean("parties.allow-duplicate-colors"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_INVITE_DURATION, ItemBuilder.of(Material.CLOCK)
                .name(msg.get("gui-party-setting-invite-duration", "value", String.valueOf(cfg.getInt("parties.invite-duration-hours"))))
                .lore(msg.raw("gui-party-setting-hint")).build());
        inventory.setItem(SLOT_ARCHIVE, ItemBuilder.of(cfg.getBoolean("parties.archive-on-dissolve") ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(msg.get("gui-party-setting-archive", "value", onOff(cfg.getBoolean("parties.archive-on-dissolve"))))
                .lore(msg.raw("gui-party-setting-hint")).build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW).name(msg.raw("gui-party-profile-back")).build());
        player.openInventory(inventory);
    }

    private String onOff(boolean v) {
        MessageUtil msg = plugin.getMessageUtil();
        return v ? msg.raw("gui-value-on") : msg.raw("gui-value-off");
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        // Non-admin clicks return before any config change or redraw, so the menu stays as it is.
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        FileConfiguration cfg = plugin.getConfig();
        ClickType click = event.getClick();
        // Any click that isn't a right click, such as a middle or shift-left click, counts as +1.
        int dir = click.isRightClick() ? -1 : 1;

        switch (slot) {
            case SLOT_ENABLED -> toggle("parties.enabled");
            case SLOT_MAX_PARTIES -> addInt("parties.max-parties", dir, 0, 1000);
            case SLOT_MAX_MEMBERS -> addInt("parties.max-members", dir, 0, 1000);
            case SLOT_MAX_DEPUTIES -> addInt("parties.max-deputies", dir, 0, 100);
            case SLOT_COST_ENABLED -> toggle("parties.cost-enabled");
            case SLOT_COST_AMOUNT -> {
                double cur = cfg.getDouble("parties.cost-amount");
                // Shift makes the step ten times larger, and shift-right is still a right click,
                // so it subtracts 1000; e.g. 150 with a right click gives max(0, 50) = 50, and 50
                // with a right click gives 0, never a negative cost.
                double step = click.isShiftClick() ? 1000.0 : 100.0;
                cur = Math.max(0, cur + (click.isRightClick() ? -step : step));
                cfg.set("parties.cost-amount", cur);
                plugin.saveConfig();
            }
            case SLOT_DUP_COLORS -> toggle("parties.allow-duplicate-colors");
            // Lower bound 1, so a right click at 1 hour stays at 1.
            case SLOT_INVITE_DURATION -> addInt("parties.invite-duration-hours", dir, 1, 720);
            case SLOT_ARCHIVE -> toggle("parties.archive-on-dissolve");
            // Returns before the final open so the main menu isn't replaced by a redrawn settings
            // menu.
            case SLOT_BACK -> { new PartyMainMenu(plugin).open(player); return; }
            // Empty or unlisted slots return without saving or redrawing.
            default -> { return; }
        }
        // Redraw after every change so names and dye colors match the saved config.
        open(player);
    }

    /**
     * Flips the boolean at path; a missing path reads as false and becomes true.
     */
    private void toggle(String path) {
        boolean cur = plugin.getConfig().getBoolean(path);
        plugin.getConfig().set(path, !cur);
        plugin.saveConfig();
    }

    /**
     * Adds dir (+1 or -1) and clamps into [min, max]; e.g. max-deputies at 100 with a left click
     * gives min(100, 101) = 100, and a stored 2000 for a 1000 limit becomes 1000 on the next click
     * in either direction.
     */
    private void addInt(String path, int dir, int min, int max) {
        int cur = plugin.getConfig().getInt(path);
        int nv = Math.max(min, Math.min(max, cur + dir));
        plugin.getConfig().set(path, nv);
        plugin.saveConfig();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
