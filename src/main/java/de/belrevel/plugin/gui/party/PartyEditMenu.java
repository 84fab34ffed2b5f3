/*
 * Editing screen for one party, in a 27-slot chest. The four text fields hand off to the GUI
 * listener's field-edit flow. Color and icon step through fixed arrays on each click and reopen
 * the menu. Transfer and dissolve are drawn only for the leader, and clicks on them check the
 * leader role again. Each click reloads the party by id and requires a member whose role can edit
 * content, so the party captured at construction is used only for drawing.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.manager.PartyManager;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Bearbeitung einer Partei.
 * <ul>
 *   <li>Name, Tag, Beschreibung, Programm → Chat-Eingabe (Führung &amp; Stellvertretung).</li>
 *   <li>Farbe / Symbol → bei jedem Klick der nächste Wert.</li>
 *   <li>Leitung übertragen, Partei auflösen → nur Führung.</li>
 * </ul>
 */
public class PartyEditMenu implements GUIHolder {

    /**
     * Text fields sit at slots 10 to 13 and cosmetics at 15 and 16; the third row holds transfer,
     * back and dissolve at 20, 22 and 24.
     */
    private static final int SLOT_NAME        = 10;
    private static final int SLOT_TAG         = 11;
    private static final int SLOT_DESCRIPTION = 12;
    private static final int SLOT_PROGRAM     = 13;
    private static final int SLOT_COLOR       = 15;
    private static final int SLOT_ICON        = 16;
    private static final int SLOT_TRANSFER    = 20;
    private static final int SLOT_BACK        = 22;
    private static final int SLOT_DISSOLVE    = 24;

    /** Wählbare Chat-Farben (ohne Formatierungen). */
    private static final ChatColor[] COLORS = {
            ChatColor.WHITE, ChatColor.YELLOW, ChatColor.GOLD, ChatColor.RED, ChatColor.DARK_RED,
            ChatColor.LIGHT_PURPLE, ChatColor.DARK_PURPLE, ChatColor.BLUE, ChatColor.DARK_BLUE,
            ChatColor.AQUA, ChatColor.DARK_AQUA, ChatColor.GREEN, ChatColor.DARK_GREEN,
            ChatColor.GRAY, ChatColor.DARK_GRAY, ChatColor.BLACK
    };

    /** Wählbare Partei-Symbole. */
    private static final Material[] ICONS = {
            Material.WHITE_BANNER, Material.YELLOW_BANNER, Material.ORANGE_BANNER, Material.RED_BANNER,
            Material.MAGENTA_BANNER, Material.PINK_BANNER, Material.PURPLE_BANNER, Material.BLUE_BANNER,
            Material.LIGHT_BLUE_BANNER, Material.CYAN_BANNER, Material.LIME_BANNER, Material.GREEN_BANNER,
            Material.BROWN_BANNER, Material.LIGHT_GRAY_BANNER, Material.GRAY_BANNER, Material.BLACK_BANNER
    };

    private final BelreVelPlugin plugin;
    /**
     * Snapshot used only for drawing; onClick works on a reloaded copy.
     */
    private final Party party;
    private Inventory inventory;

    public PartyEditMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 27,
                mu.get("gui-party-edit-title", "name", party.getName()));

        inventory.setItem(SLOT_NAME, textItem(Material.NAME_TAG, "gui-party-edit-name-name", party.getName()));
        inventory.setItem(SLOT_TAG, textItem(Material.OAK_SIGN, "gui-party-edit-tag-name", party.getTag()));
        inventory.setItem(SLOT_DESCRIPTION, textItem(Material.WRITABLE_BOOK,
                "gui-party-edit-description-name", party.getDescription()));
        inventory.setItem(SLOT_PROGRAM, textItem(Material.WRITTEN_BOOK,
                "gui-party-edit-program-name", party.getProgram()));

        // The button is always white wool; the current value puts the color's own code before its
        // enum name, so the name shows in that color.
        inventory.setItem(SLOT_COLOR, ItemBuilder.of(Material.WHITE_WOOL)
                .name(mu.raw("gui-party-edit-color-name"))
                .lore(mu.get("gui-party-edit-current", "value",
                              party.getColor() + party.getColor().name()),
                      "",
                      mu.raw("gui-party-edit-color-lore"))
                .build());

        // The icon button is drawn with the party's current icon material.
        inventory.setItem(SLOT_ICON, ItemBuilder.of(party.getIcon())
                .name(mu.raw("gui-party-edit-icon-name"))
                .lore(mu.get("gui-party-edit-current", "value", party.getIcon().name()),
                      "",
                      mu.raw("gui-party-edit-icon-lore"))
                .build());

        PartyMember me = party.getMember(player.getUniqueId());
        // For other viewers slots 20 and 24 stay empty, but clicks on them still reach onClick and
        // are refused there.
        if (me != null && me.getRole().isLeader()) {
            inventory.setItem(SLOT_TRANSFER, ItemBuilder.of(Material.GOLD_INGOT)
                    .name(mu.raw("gui-party-edit-transfer-name"))
                    .lore(mu.getLoreLines("gui-party-edit-transfer-lore"))
                    .build());
            inventory.setItem(SLOT_DISSOLVE, ItemBuilder.of(Material.TNT)
                    .name(mu.raw("gui-party-edit-dissolve-name"))
                    .lore(mu.getLoreLines("gui-party-edit-dissolve-lore"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-manage-back"))
                .build());

        player.openInventory(inventory);
    }

    /** Button für ein Textfeld mit gekürztem aktuellen Wert. */
    private ItemStack textItem(Material material, String nameKey, String value) {
        MessageUtil mu = plugin.getMessageUtil();
        String shown;
        // Null or blank values show the configured "none" text.
        if (value == null || value.isBlank()) {
            shown = mu.raw("gui-party-profile-none");
        } else {
            // A 55-character description, for example, shows its first 40 characters plus "...",
            // 43 in total; a value of exactly 40 is shown whole.
            shown = value.length() > 40 ? value.substring(0, 40) + "..." : value;
        }
        return ItemBuilder.of(material)
                .name(mu.raw(nameKey))
                .lore(mu.get("gui-party-edit-current", "value", shown),
                      "",
                      mu.raw("gui-party-edit-click"))
                .build();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        PartyManager pm = plugin.getPartyManager();
        // Reloaded by id so that edits apply to the stored party, not the snapshot.
        Party fresh = pm.getPartyById(party.getId());
        if (fresh == null) {
            mu.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        PartyMember me = fresh.getMember(player.getUniqueId());
        // This gate covers every slot, including back, so a member without edit rights gets only
        // the refusal message.
        if (me == null || !me.getRole().canEditContent()) {
            mu.send(player, "party-no-permission-manage");
            return;
        }

        switch (event.getSlot()) {
            // The text fields pass the fresh party and a field key to the GUI listener and do not
            // reopen this menu.
            case SLOT_NAME -> plugin.getGuiListener().startPartyFieldEdit(player, fresh, "name");
            case SLOT_TAG -> plugin.getGuiListener().startPartyFieldEdit(player, fresh, "tag");
            case SLOT_DESCRIPTION -> plugin.getGuiListener().startPartyFieldEdit(player, fresh, "description");
            case SLOT_PROGRAM -> plugin.getGuiListener().startPartyFieldEdit(player, fresh, "program");
            case SLOT_COLOR -> {
                ChatColor next = nextColor(fresh.getColor(), pm);
                // Null means every color is taken and duplicates are not allowed; the party keeps
                // its color.
                if (next == null) {
                    mu.send(player, "party-color-none-free");
                } else {
                    pm.setColor(fresh, next);
                    mu.send(player, "party-color-changed",
                            "color", next.toString(), "color_name", next.name());
                }
                new PartyEditMenu(plugin, fresh).open(player);
            }
            case SLOT_ICON -> {
                // An icon outside the array gives index -1, and (-1 + 1) % 16 = 0 selects the
                // white banner; the black banner at 15 also wraps to 0.
                Material next = ICONS[(indexOf(fresh.getIcon()) + 1) % ICONS.length];
                pm.setIcon(fresh, next);
                mu.send(player, "party-icon-changed", "value", next.name());
                new PartyEditMenu(plugin, fresh).open(player);
            }
            case SLOT_TRANSFER -> {
                // Checked again because the leader buttons come from an older snapshot, and a
                // click on the empty slot 20 still lands here.
                if (!me.getRole().isLeader()) {
                    mu.send(player, "party-only-leader");
                    return;
                }
                new PartyTransferMenu(plugin, fresh).open(player);
            }
            case SLOT_DISSOLVE -> {
                if (!me.getRole().isLeader()) {
                    mu.send(player, "party-only-leader");
                    return;
                }
                // Dissolves at once without confirmation; the main menu opens whether or not the
                // dissolve succeeded.
                if (pm.dissolveParty(fresh)) {
                    mu.send(player, "party-dissolved", "name", fresh.getName());
                }
                new PartyMainMenu(plugin).open(player);
            }
            case SLOT_BACK -> new PartyManageMenu(plugin, fresh).open(player);
            default -> { }
        }
    }

    /** Nächste freie Farbe nach der aktuellen; null, wenn keine frei ist. */
    private ChatColor nextColor(ChatColor current, PartyManager pm) {
        // Stays -1 when the current color is not in the array, so the search starts at index 0.
        int start = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == current) start = i;
        }
        // Checks each of the 16 colors once, ending on the current one; for YELLOW at index 1 the
        // order is GOLD through BLACK, then WHITE, then YELLOW.
        for (int step = 1; step <= COLORS.length; step++) {
            ChatColor c = COLORS[(start + step) % COLORS.length];
            // With duplicates allowed, the first candidate is taken, so the color simply advances
            // by one.
            if (pm.isAllowDuplicateColors() || !pm.isColorTaken(c)) return c;
        }
        return null;
    }

    private int indexOf(Material icon) {
        // Linear search by identity; -1 for a material missing from the array.
        for (int i = 0; i < ICONS.length; i++) {
            if (ICONS[i] == icon) return i;
        }
        return -1;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
