/*
 * Shows one office in a 45-slot menu: an info item at the top, and action buttons chosen by
 * whether the viewer holds the office, has the admin permission, and which government config flags
 * are on. The Office given to the constructor is used only for drawing. onClick reloads the office
 * by id and re-evaluates holder status, permission and flags, because the buttons on screen may be
 * outdated. Resign and impeach open confirmation menus rather than acting at once. Deputy opens
 * DeputyMenu, and history opens a filtered history view whose back action reloads the office
 * again.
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
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Detail-Menü für ein einzelnes Amt. Spieler sehen je nach Kontext
 * Resignation, Impeach oder Vize-Verwaltung.
 */
public class OfficeDetailMenu implements GUIHolder {

    private static final int SLOT_INFO = 4;
    private static final int SLOT_RESIGN = 19;
    private static final int SLOT_IMPEACH = 21;
    private static final int SLOT_DEPUTY = 23;
    private static final int SLOT_HISTORY = 25;
    private static final int SLOT_BACK = 40;

    private final BelreVelPlugin plugin;
    /**
     * The state at the time the menu was built. onClick relies only on its id and works with a
     * freshly loaded copy.
     */
    private final Office office;
    private Inventory inventory;

    public OfficeDetailMenu(BelreVelPlugin plugin, Office office) {
        this.plugin = plugin;
        this.office = office;
    }

    public void open(Player player) {
        MessageUtil messages = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 45,
                messages.get("gui-office-detail-title", "name", office.getName()));

        inventory.setItem(SLOT_INFO, buildInfoItem(messages));

        // Vacancy is checked before the holder UUID is compared, so the UUID of a vacant office is
        // never read.
        boolean isHolder = !office.isVacant() && office.getHolderUuid().equals(player.getUniqueId());
        boolean admin = player.hasPermission("belrevel.admin");
        // Read with a default of true, using the same paths the settings menu toggles.
        boolean resignAllowed = plugin.getConfig().getBoolean("government.allow-resign", true);
        boolean impeachAllowed = plugin.getConfig().getBoolean("government.allow-impeach", true);
        boolean deputiesOn = plugin.getConfig().getBoolean("government.deputies-enabled", true);

        // Resign is drawn only for the current holder, and only while resigning is allowed.
        if (isHolder && resignAllowed) {
            inventory.setItem(SLOT_RESIGN, ItemBuilder.of(Material.RED_DYE)
                    .name(messages.raw("gui-office-resign"))
                    .lore(messages.getLoreLines("gui-office-resign-lore")).build());
        }
        // Impeach requires admin, the impeach flag and an occupied office; a vacant office has no
        // one to remove.
        if (admin && impeachAllowed && !office.isVacant()) {
            inventory.setItem(SLOT_IMPEACH, ItemBuilder.of(Material.BARRIER)
                    .name(messages.raw("gui-office-impeach"))
                    .lore(messages.getLoreLines("gui-office-impeach-lore")).build());
        }
        // Deputy management is available to the holder or to an admin, but only while deputies are
        // enabled.
        if (deputiesOn && (isHolder || admin)) {
            inventory.setItem(SLOT_DEPUTY, ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(messages.raw("gui-office-deputy-manage"))
                    .lore(messages.getLoreLines("gui-office-deputy-lore")).build());
        }
        // History and back are drawn for every viewer.
        inventory.setItem(SLOT_HISTORY, ItemBuilder.of(Material.FILLED_MAP)
                .name(messages.raw("gui-office-history")).build());
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(messages.raw("gui-office-back")).build());

        player.openInventory(inventory);
    }

    /**
     * Builds the same holder, deputy, party, start and remaining-time lines as the office items in
     * GovernmentMenu, without the status and click lines, under a separate title key.
     */
    private ItemStack buildInfoItem(MessageUtil messages) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<String> lore = new ArrayList<>();
        String holder = office.isVacant() ? messages.raw("gui-gov-office-vacant") : office.getHolderName();
        lore.add(messages.get("gui-gov-office-holder", "holder", holder));
        String deputy = office.hasDeputy() ? office.getDeputyName()
                : messages.raw("gui-gov-office-deputy-none");
        lore.add(messages.get("gui-gov-office-deputy", "deputy", deputy));
        if (office.hasParty()) {
            Party party = plugin.getPartyManager().getPartyById(office.getPartyId());
            String partyName = party != null ? party.getColor() + party.getName() : "-";
            lore.add(messages.get("gui-gov-office-party", "party", partyName));
        }
        if (!office.isVacant() && office.getTermStart() > 0) {
            lore.add(messages.get("gui-gov-office-term-start",
                    "date", sdf.format(new Date(office.getTermStart()))));
        }
        if (office.isUnlimitedTerm()) {
            lore.add(messages.raw("gui-gov-office-unlimited"));
        } else if (!office.isVacant()) {
            lore.add(messages.get("gui-gov-office-remaining",
                    "time", GovernmentMenu.formatDuration(office.getRemainingMillis())));
        }

        // Uses the same GOLDEN_HELMET fallback as GovernmentMenu.parseMaterial for icon names that
        // Material rejects.
        Material icon;
        try {
            icon = Material.valueOf(office.getIcon());
        } catch (IllegalArgumentException e) {
            icon = Material.GOLDEN_HELMET;
        }
        return ItemBuilder.of(icon)
                .name(messages.get("gui-office-info-name", "name", office.getName()))
                .lore(lore)
                .build();
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        MessageUtil messages = plugin.getMessageUtil();
        // Aktuellen Stand des Amts neu laden.
        Office fresh = plugin.getGovernmentManager().getOffice(office.getId());
        // If the office was deleted since the menu was drawn, the player is sent back to the main
        // list.
        if (fresh == null) {
            new GovernmentMenu(plugin).open(player);
            return;
        }

        // Recomputed from the reloaded office: a player who lost the office since drawing no
        // longer counts as holder.
        boolean isHolder = !fresh.isVacant() && fresh.getHolderUuid().equals(player.getUniqueId());
        boolean admin = player.hasPermission("belrevel.admin");

        switch (slot) {
            case SLOT_RESIGN -> {
                // Each case repeats the checks made when drawing, because config or office state
                // may have changed. For example, if resigning was disabled after the menu opened,
                // the player gets a message instead of the confirmation.
                if (!plugin.getConfig().getBoolean("government.allow-resign", true)) {
                    messages.send(player, "gov-resign-disabled");
                    return;
                }
                if (!isHolder) {
                    messages.send(player, "gov-not-holder");
                    return;
                }
                // Receives the freshly loaded office, not the snapshot.
                new ConfirmResignMenu(plugin, fresh).open(player);
            }
            case SLOT_IMPEACH -> {
                // A non-admin is ignored without a message, unlike the config and vacancy checks
                // below.
                if (!admin) return;
                if (!plugin.getConfig().getBoolean("government.allow-impeach", true)) {
                    messages.send(player, "gov-impeach-disabled");
                    return;
                }
                // Covers an office that became vacant after the impeach button was drawn.
                if (fresh.isVacant()) {
                    messages.send(player, "gov-office-vacant-action");
                    return;
                }
                new ConfirmImpeachMenu(plugin, fresh).open(player);
            }
            case SLOT_DEPUTY -> {
                if (!plugin.getConfig().getBoolean("government.deputies-enabled", true)) {
                    messages.send(player, "gui-deputy-disabled");
                    return;
                }
                // Neither holder nor admin: ignored without a message.
                if (!isHolder && !admin) return;
                new DeputyMenu(plugin, fresh).open(player);
            }
            // History is filtered by the current name of the reloaded office.
            case SLOT_HISTORY -> new GovernmentHistoryMenu(plugin, fresh.getName(),
                    p -> {
                        // The back callback loads the office by id again, so returning shows
                        // current data. If the office has since been deleted, the main menu opens
                        // instead.
                        Office back = plugin.getGovernmentManager().getOffice(office.getId());
                        if (back == null) new GovernmentMenu(plugin).open(p);
                        else new OfficeDetailMenu(plugin, back).open(p);
                    }).open(player);
            case SLOT_BACK -> new GovernmentMenu(plugin).open(player);
            // The info slot and empty slots do nothing.
            default -> { /* ignore */ }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
