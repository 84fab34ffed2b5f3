/*
 * Builds the main government chest menu: every office from the government manager, up to 45,
 * appears as an icon whose lore shows holder, deputy, party, term start, remaining time and
 * status, with controls in the bottom row. open fills the inventory and records which slot shows
 * which office id, and onClick resolves clicks through that record, so open must run before clicks
 * reach this instance. Clicks on control slots are checked first, then the office map.
 * formatDuration is static and package-visible, and the detail and edit menus reuse it.
 */
package de.belrevel.plugin.gui.government;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Hauptmenü der Regierung. Listet alle Ämter, zeigt Inhaber, Vize sowie die
 * verbleibende Amtszeit. Klick öffnet das Amt-Detail.
 */
public class GovernmentMenu implements GUIHolder {

    /**
     * Bottom-row control slots. They are all above 44, so the office loop, which stops before slot
     * 45, can never overwrite them.
     */
    private static final int SLOT_MANAGE = 47;
    private static final int SLOT_HISTORY = 49;
    private static final int SLOT_SETTINGS = 51;

    private final BelreVelPlugin plugin;
    private Inventory inventory;
    /**
     * Written only by open: maps each office slot (0–44) to the id of the office shown there, so
     * onClick can look up the current office by id instead of holding Office objects.
     */
    private final Map<Integer, Integer> slotToOfficeId = new HashMap<>();

    public GovernmentMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        // A new 54-slot inventory is built on every open: five rows for offices and a sixth row
        // for controls.
        inventory = Bukkit.createInventory(this, 54, messages.raw("gui-gov-title"));

        List<Office> offices = plugin.getGovernmentManager().getAllOffices();
        // One formatter is shared by all office items of this call and is created per call rather
        // than kept in a field, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Cleared before refilling so that a second open on the same instance cannot leave ids for
        // slots that no longer show an office.
        slotToOfficeId.clear();

        int slot = 0;
        for (Office office : offices) {
            // Caps the list at 45 entries. With 50 offices, the first 45 are shown and the
            // remaining 5 get neither an item nor a map entry.
            if (slot >= 45) break;
            inventory.setItem(slot, buildOfficeItem(office, messages, sdf));
            slotToOfficeId.put(slot, office.getId());
            slot++;
        }

        // The placeholder goes in center slot 22 and is never put into slotToOfficeId, so clicking
        // it does nothing.
        if (offices.isEmpty()) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-gov-empty-title"))
                    .lore(messages.getLoreLines("gui-gov-empty"))
                    .build());
        }

        // Steuerelemente in der unteren Reihe.
        boolean admin = player.hasPermission("belrevel.admin");
        // The manage and settings buttons are only drawn for admins, but onClick checks the
        // permission again rather than relying on what was drawn.
        if (admin) {
            inventory.setItem(SLOT_MANAGE, ItemBuilder.of(Material.WRITABLE_BOOK)
                    .name(messages.raw("gui-gov-manage")).build());
        }
        inventory.setItem(SLOT_HISTORY, ItemBuilder.of(Material.FILLED_MAP)
                .name(messages.raw("gui-gov-history")).build());
        if (admin) {
            inventory.setItem(SLOT_SETTINGS, ItemBuilder.of(Material.COMPARATOR)
                    .name(messages.raw("gui-gov-settings")).build());
        }

        player.openInventory(inventory);
    }

    private ItemStack buildOfficeItem(Office office, MessageUtil messages, SimpleDateFormat sdf) {
        List<String> lore = new ArrayList<>();
        // A vacant office shows the vacant text instead of a holder name.
        String holder = office.isVacant() ? messages.raw("gui-gov-office-vacant") : office.getHolderName();
        lore.add(messages.get("gui-gov-office-holder", "holder", holder));
        String deputy = office.hasDeputy() ? office.getDeputyName() : messages.raw("gui-gov-office-deputy-none");
        lore.add(messages.get("gui-gov-office-deputy", "deputy", deputy));
        // The party line appears only for offices with a party. If the party id no longer
        // resolves, "-" is shown instead of failing.
        if (office.hasParty()) {
            Party party = plugin.getPartyManager().getPartyById(office.getPartyId());
            String partyName = party != null ? party.getColor() + party.getName() : "-";
            lore.add(messages.get("gui-gov-office-party", "party", partyName));
        }
        // The start date is shown only for occupied offices with a positive timestamp, so a start
        // of 0 is treated as not set.
        if (!office.isVacant() && office.getTermStart() > 0) {
            lore.add(messages.get("gui-gov-office-term-start",
                    "date", sdf.format(new Date(office.getTermStart()))));
        }
        // An unlimited term shows its label even when the office is vacant. A remaining time is
        // shown only for occupied offices with a limited term.
        if (office.isUnlimitedTerm()) {
            lore.add(messages.raw("gui-gov-office-unlimited"));
        } else if (!office.isVacant()) {
            lore.add(messages.get("gui-gov-office-remaining",
                    "time", formatDuration(office.getRemainingMillis())));
        }
        lore.add(office.isVacant() ? messages.raw("gui-gov-office-status-vacant")
                : messages.raw("gui-gov-office-status-filled"));
        // Empty lore line separating the status from the click hint.
        lore.add("");
        lore.add(messages.raw("gui-gov-office-click"));

        Material icon = parseMaterial(office.getIcon());
        return ItemBuilder.of(icon)
                .name("&e" + office.getName())
                .lore(lore)
                .build();
    }

    /**
     * Material.valueOf needs the exact enum constant name. Any name it rejects with
     * IllegalArgumentException falls back to GOLDEN_HELMET, so a mistyped icon still produces an
     * item.
     */
    static Material parseMaterial(String name) {
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            return Material.GOLDEN_HELMET;
        }
    }

    /**
     * Splits the duration into days, hours of the day and minutes of the hour, and drops seconds.
     * Non-positive input gives "0s", and hours are always shown once days are present. Example:
     * 90,061,000 ms → 1 day, 1 hour, 1 minute, 1 second → "1d 1h 1m". Example: 3,600,000 → "1h
     * 0m". Example: 45,000 → "0m".
     */
    static String formatDuration(long millis) {
        if (millis <= 0) return "0s";
        long days = millis / 86_400_000L;
        long hours = (millis % 86_400_000L) / 3_600_000L;
        long minutes = (millis % 3_600_000L) / 60_000L;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0 || days > 0) sb.append(hours).append("h ");
        sb.append(minutes).append("m");
        return sb.toString().trim();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();

        // The permission is checked again because the slot number alone does not prove the button
        // was drawn for this player.
        if (slot == SLOT_MANAGE && player.hasPermission("belrevel.admin")) {
            new OfficesMenu(plugin).open(player);
            return;
        }
        if (slot == SLOT_HISTORY) {
            // Passes null where the detail menu passes an office name. The back callback builds a
            // new GovernmentMenu so the list is re-read from the manager.
            new GovernmentHistoryMenu(plugin, null,
                    p -> new GovernmentMenu(plugin).open(p)).open(player);
            return;
        }
        if (slot == SLOT_SETTINGS && player.hasPermission("belrevel.admin")) {
            new GovernmentSettingsMenu(plugin).open(player);
            return;
        }

        // Gives null for empty or control slots. The office is then reloaded by id, so an office
        // deleted since the menu was drawn yields null and the click is ignored.
        Integer officeId = slotToOfficeId.get(slot);
        if (officeId == null) return;
        Office office = plugin.getGovernmentManager().getOffice(officeId);
        if (office == null) return;
        new OfficeDetailMenu(plugin, office).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
