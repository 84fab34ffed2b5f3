/*
 * Lets admins create an office from one of four templates, or from a custom name entered in chat.
 * A template click takes the template's localized name, removes color codes, rejects names that
 * are already taken, creates the office with the template's icon and then opens OfficeEditMenu for
 * the result. Custom hands the player to the GUI listener's chat flow for office names. Every
 * click needs the admin permission.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Auswahl-Menü zum Anlegen eines neuen Amts. Bietet Templates (President,
 * Bürgermeister, Gouverneur, Minister) und einen Custom-Modus über eine
 * Chat-Eingabe.
 */
public class OfficeCreateMenu implements GUIHolder {

    /**
     * The four templates sit in the second row at slots 10, 12, 14 and 16. Custom is centered
     * below them, and back is in the last slot of the 27-slot menu.
     */
    private static final int SLOT_PRESIDENT = 10;
    private static final int SLOT_MAYOR = 12;
    private static final int SLOT_GOVERNOR = 14;
    private static final int SLOT_MINISTER = 16;
    private static final int SLOT_CUSTOM = 22;
    private static final int SLOT_BACK = 26;

    private final BelreVelPlugin plugin;
    private Inventory inventory;

    public OfficeCreateMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27, messages.raw("gui-office-create-title"));

        inventory.setItem(SLOT_PRESIDENT, ItemBuilder.of(Material.GOLDEN_HELMET)
                .name(messages.raw("gui-office-template-president"))
                .lore(messages.raw("gui-office-template-lore")).build());
        inventory.setItem(SLOT_MAYOR, ItemBuilder.of(Material.IRON_HELMET)
                .name(messages.raw("gui-office-template-mayor"))
                .lore(messages.raw("gui-office-template-lore")).build());
        inventory.setItem(SLOT_GOVERNOR, ItemBuilder.of(Material.CHAINMAIL_HELMET)
                .name(messages.raw("gui-office-template-governor"))
                .lore(messages.raw("gui-office-template-lore")).build());
        inventory.setItem(SLOT_MINISTER, ItemBuilder.of(Material.LEATHER_HELMET)
                .name(messages.raw("gui-office-template-minister"))
                .lore(messages.raw("gui-office-template-lore")).build());
        inventory.setItem(SLOT_CUSTOM, ItemBuilder.of(Material.NAME_TAG)
                .name(messages.raw("gui-office-template-custom"))
                .lore(messages.raw("gui-office-template-custom-lore")).build());
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-office-create-back")).build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        if (!player.hasPermission("belrevel.admin")) return;
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();

        // Stays null until a template case sets it. Every non-template case returns, so it is
        // never null after the switch.
        String templateName = null;
        // The default icon is overwritten by each template case. Its value only matters if a
        // template case fails to set one.
        String icon = "GOLDEN_HELMET";
        switch (slot) {
            case SLOT_PRESIDENT -> { templateName = messages.raw("gui-office-template-president"); icon = "GOLDEN_HELMET"; }
            case SLOT_MAYOR     -> { templateName = messages.raw("gui-office-template-mayor"); icon = "IRON_HELMET"; }
            case SLOT_GOVERNOR  -> { templateName = messages.raw("gui-office-template-governor"); icon = "CHAINMAIL_HELMET"; }
            case SLOT_MINISTER  -> { templateName = messages.raw("gui-office-template-minister"); icon = "LEATHER_HELMET"; }
            case SLOT_CUSTOM -> {
                // The custom name arrives later through chat, handled by the listener, so this
                // menu stops here.
                plugin.getGuiListener().startOfficeName(player);
                return;
            }
            case SLOT_BACK -> {
                new OfficesMenu(plugin).open(player);
                return;
            }
            // Empty slots and clicks outside the listed slots do nothing.
            default -> {
                return;
            }
        }

        // Farbcodes übersetzen und wieder entfernen, um den reinen Namen zu erhalten
        String cleanName = ChatColor.stripColor(messages.color(templateName));
        // The duplicate check runs on the cleaned name. When the name is taken, the player gets a
        // message and no office is created.
        if (plugin.getGovernmentManager().isNameTaken(cleanName)) {
            messages.send(player, "gui-office-exists");
            return;
        }
        // Name and icon come from the template. The last two arguments are the same for every
        // template.
        Office office = plugin.getGovernmentManager().createOffice(cleanName, icon, 0L, "");
        // A null result means the manager did not create the office, so the generic error is sent
        // and no edit menu opens.
        if (office != null) {
            messages.send(player, "gui-office-created", "name", cleanName);
            // Opens the edit menu for the new office, where name, term and permission group can be
            // adjusted.
            new OfficeEditMenu(plugin, office).open(player);
        } else {
            messages.send(player, "generic-error");
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
