/*
 * Builds the 27-slot entry menu of the party system and sends each click on to the matching
 * sub-menu. open() lays out the items from the player's current state: a create button (with an
 * optional price line) for players without a party, otherwise a summary of their own party, plus
 * the number of invitations and a settings item shown only to admins. It then stores the new
 * inventory in a field and opens it. onClick switches on the clicked slot and checks party
 * membership and admin permission again, because the items on screen may no longer match the
 * current state.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Einstieg in das Parteien-System (/partei).
 * <ul>
 *   <li>Partei gründen (nur ohne Partei) → Chat-Eingabe von Name und Tag.</li>
 *   <li>Meine Partei → Partei-Profil.</li>
 *   <li>Alle Parteien → Übersicht.</li>
 *   <li>Meine Einladungen → Einladungsliste.</li>
 *   <li>Partei-Regeln → Einstellungen (nur Admin).</li>
 * </ul>
 */
public class PartyMainMenu implements GUIHolder {

    /**
     * Slot indexes in the 3×9 grid (0–26): 10, 12, 14 and 16 lie in the middle row, and 22 is the
     * centre of the bottom row (22 / 9 = row 2, column 4).
     */
    private static final int SLOT_CREATE   = 10;
    private static final int SLOT_MY_PARTY = 12;
    private static final int SLOT_OVERVIEW = 14;
    private static final int SLOT_INVITES  = 16;
    private static final int SLOT_SETTINGS = 22;

    private final BelreVelPlugin plugin;
    /**
     * Replaced on every open() call and null until open() has run, so getInventory returns null
     * before the first open.
     */
    private Inventory inventory;

    public PartyMainMenu(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        // This menu is passed as the holder of the new inventory, so the inventory is tied to this
        // menu object.
        inventory = Bukkit.createInventory(this, 27, mu.raw("gui-party-main-title"));

        // A null result means the player is in no party, which selects the create/barrier layout
        // below.
        Party own = plugin.getPartyManager().getPartyOfPlayer(player.getUniqueId());

        if (own == null) {
            // Gründen, inkl. Hinweis auf die Gründungskosten
            List<String> lore = new ArrayList<>(List.of(mu.getLoreLines("gui-party-main-create-lore")));
            // The lore is a mutable copy because List.of returns a fixed list that would reject
            // add. The price line is appended only when costs are enabled and an economy hook is
            // available.
            if (plugin.getPartyManager().isCostEnabled() && plugin.getEconomyHook().isAvailable()) {
                lore.add(mu.get("gui-party-main-create-cost", "cost",
                        plugin.getEconomyHook().format(plugin.getPartyManager().getCostAmount())));
            }
            // The create item is only placed for players without a party, so for party members
            // slot 10 stays empty.
            inventory.setItem(SLOT_CREATE, ItemBuilder.of(Material.EMERALD)
                    .name(mu.raw("gui-party-main-create-name"))
                    .lore(lore)
                    .build());
            // The barrier still sits on the my-party slot, so a click on it reaches the
            // SLOT_MY_PARTY case, which answers with party-not-in.
            inventory.setItem(SLOT_MY_PARTY, ItemBuilder.of(Material.BARRIER)
                    .name(mu.raw("gui-party-my-name"))
                    .lore(mu.getLoreLines("gui-party-my-none-lore"))
                    .build());
        } else {
            // The lore lines are the party's colour value joined to its name, the tag, the member
            // count, an empty spacer line and the click hint.
            inventory.setItem(SLOT_MY_PARTY, ItemBuilder.of(own.getIcon())
                    .name(mu.raw("gui-party-my-name"))
                    .lore(own.getColor() + own.getName(),
                          mu.get("gui-party-item-tag", "tag", own.getTag()),
                          mu.get("gui-party-item-members", "count",
                                  String.valueOf(own.getMemberCount())),
                          "",
                          mu.raw("gui-party-item-click"))
                    .build());
        }

        inventory.setItem(SLOT_OVERVIEW, ItemBuilder.of(Material.BOOK)
                .name(mu.raw("gui-party-main-overview-name"))
                .lore(mu.getLoreLines("gui-party-main-overview-lore"))
                .build());

        // Only the size of the player's invitation list is shown; for example, 3 pending invites
        // give the value "3" for %count%.
        int invites = plugin.getPartyManager().getInvitesForPlayer(player.getUniqueId()).size();
        inventory.setItem(SLOT_INVITES, ItemBuilder.of(Material.PAPER)
                .name(mu.raw("gui-party-main-invites-name"))
                .lore(mu.get("gui-party-main-invites-lore", "count", String.valueOf(invites)))
                .build());

        // For players without belrevel.admin, slot 22 stays empty.
        if (player.hasPermission("belrevel.admin")) {
            inventory.setItem(SLOT_SETTINGS, ItemBuilder.of(Material.COMPARATOR)
                    .name(mu.raw("gui-party-main-settings-name"))
                    .lore(mu.getLoreLines("gui-party-main-settings-lore"))
                    .build());
        }

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        // Each case opens a freshly built menu; slots without a case fall through to the empty
        // default.
        switch (event.getSlot()) {
            case SLOT_CREATE -> {
                // Prüfungen (Partei, Berechtigung, Limit) übernimmt startPartyCreation
                if (!plugin.getPartyManager().isInAnyParty(player.getUniqueId())) {
                    plugin.getGuiListener().startPartyCreation(player);
                }
            }
            case SLOT_MY_PARTY -> {
                Party own = plugin.getPartyManager().getPartyOfPlayer(player.getUniqueId());
                // The party may have been left or dissolved since the menu opened; the player is
                // told so and the menu is rebuilt, which then shows the create button again. The
                // return prevents the profile from opening.
                if (own == null) {
                    mu.send(player, "party-not-in");
                    open(player);
                    return;
                }
                new PartyProfileMenu(plugin, own).open(player);
            }
            case SLOT_OVERVIEW -> new PartyOverviewMenu(plugin).open(player);
            case SLOT_INVITES -> new MyInvitesMenu(plugin).open(player);
            case SLOT_SETTINGS -> {
                // The permission is checked again because a click on the empty slot 22 of a
                // non-admin still arrives here.
                if (player.hasPermission("belrevel.admin")) {
                    new PartySettingsMenu(plugin).open(player);
                }
            }
            default -> { }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
