/*
 * Shows the management menu of one party and routes clicks to its members, outgoing invites,
 * invite and edit sub-menus. open() shows the member count and the number of outgoing invitations
 * read at opening time. onClick fetches the party again by id before each action and falls back to
 * the main menu if the party is gone. The back button works for everyone; every other button needs
 * a role that can manage members, and editing also needs canEditContent.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Verwaltungszentrale einer Partei für Führung und Stellvertretung:
 * Mitglieder, ausgehende Einladungen, Spieler einladen, Partei bearbeiten.
 */
public class PartyManageMenu implements GUIHolder {

    private static final int SLOT_MEMBERS  = 10;
    private static final int SLOT_OUTGOING = 12;
    private static final int SLOT_INVITE   = 14;
    private static final int SLOT_EDIT     = 16;
    private static final int SLOT_BACK     = 22;

    private final BelreVelPlugin plugin;
    /**
     * This is the snapshot given at construction. open() shows its name and member count, while
     * onClick uses only its id to look up the current party.
     */
    private final Party party;
    private Inventory inventory;

    public PartyManageMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        // The %name% placeholder in the title is replaced with the party name.
        inventory = Bukkit.createInventory(this, 27,
                mu.get("gui-party-manage-title", "name", party.getName()));

        inventory.setItem(SLOT_MEMBERS, ItemBuilder.of(Material.PLAYER_HEAD)
                .name(mu.raw("gui-party-manage-members-name"))
                .lore(mu.get("gui-party-item-members", "count", String.valueOf(party.getMemberCount())),
                      "",
                      mu.raw("gui-party-manage-members-lore"))
                .build());

        // Counts the party's outgoing invitations as known to the PartyManager at the moment the
        // menu opens.
        int outgoing = plugin.getPartyManager().getInvitesForParty(party.getId()).size();
        inventory.setItem(SLOT_OUTGOING, ItemBuilder.of(Material.PAPER)
                .name(mu.raw("gui-party-manage-outgoing-name"))
                .lore(mu.get("gui-party-manage-outgoing-lore", "count", String.valueOf(outgoing)))
                .build());

        inventory.setItem(SLOT_INVITE, ItemBuilder.of(Material.LIME_DYE)
                .name(mu.raw("gui-party-members-invite-name"))
                .lore(mu.getLoreLines("gui-party-members-invite-lore"))
                .build());

        inventory.setItem(SLOT_EDIT, ItemBuilder.of(Material.ANVIL)
                .name(mu.raw("gui-party-manage-edit-name"))
                .lore(mu.getLoreLines("gui-party-manage-edit-lore"))
                .build());

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-profile-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        // The party is looked up by id on every click, because it may have been dissolved or
        // changed while the menu was open.
        Party fresh = plugin.getPartyManager().getPartyById(party.getId());
        if (fresh == null) {
            mu.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }

        int slot = event.getSlot();
        // Back is handled before the role check, so a member without management rights can still
        // leave this menu.
        if (slot == SLOT_BACK) {
            new PartyProfileMenu(plugin, fresh).open(player);
            return;
        }

        // A null member means the player no longer belongs to the party, for example after being
        // removed while the menu was open.
        PartyMember me = fresh.getMember(player.getUniqueId());
        if (me == null || !me.getRole().canManageMembers()) {
            mu.send(player, "party-no-permission-manage");
            return;
        }

        switch (slot) {
            // Sub-menus receive the freshly fetched party, not the snapshot from construction.
            case SLOT_MEMBERS  -> new PartyMembersMenu(plugin, fresh).open(player);
            case SLOT_OUTGOING -> new PartyOutgoingInvitesMenu(plugin, fresh).open(player);
            case SLOT_INVITE   -> new PartyInviteMenu(plugin, fresh).open(player);
            case SLOT_EDIT     -> {
                // Editing needs a second right on top of canManageMembers; both refusals use the
                // same message.
                if (me.getRole().canEditContent()) {
                    new PartyEditMenu(plugin, fresh).open(player);
                } else {
                    mu.send(player, "party-no-permission-manage");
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
