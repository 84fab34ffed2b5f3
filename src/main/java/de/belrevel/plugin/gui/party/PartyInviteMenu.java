/*
 * Lets a party member who can manage members invite online players from a 54-slot chest of player
 * heads. Players already in any party or already invited by this party are left out. Clicking a
 * head checks the member limit, asks the party manager to create the invite, tells both players
 * and redraws the list. Slots map to Player objects captured at open time, and each click
 * re-fetches the party and rechecks the clicker's role.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.manager.PartyManager;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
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
 * Auswahl eines Online-Spielers, der in die Partei eingeladen wird.
 * Angezeigt werden nur Spieler ohne Partei und ohne offene Einladung dieser Partei.
 */
public class PartyInviteMenu implements GUIHolder {

    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Party party;
    private Inventory inventory;
    /**
     * Holds the Player objects seen at open time; such a player may have logged off before the
     * click.
     */
    private final Map<Integer, Player> slotMap = new HashMap<>();

    public PartyInviteMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party  = party;
    }

    public void open(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        PartyManager pm = plugin.getPartyManager();
        inventory = Bukkit.createInventory(this, 54,
                mu.get("gui-party-invite-title", "name", party.getName()));

        // Whole hours by integer division: 172,800,000 ms gives 48, and 90 minutes gives 1.
        String hours = String.valueOf(pm.getInviteDurationMillis() / (60L * 60L * 1000L));
        // One message is split into lore lines at "|"; the pipe is escaped because split takes a
        // regular expression.
        String[] lore = mu.get("gui-party-invite-item-lore", "time", hours).split("\\|");
        slotMap.clear();

        int slot = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (slot >= 45) break;
            // Filtered-out players use no slot, so the heads stay packed from slot 0.
            if (pm.isInAnyParty(target.getUniqueId())
                    || pm.hasInvite(party.getId(), target.getUniqueId())) continue;

            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD)
                    .skullOwner(target)
                    .name("&e" + target.getName())
                    .lore(lore)
                    .build());
            slotMap.put(slot, target);
            slot++;
        }

        // Placeholder in slot 22 when no eligible player is online.
        if (slot == 0) {
            inventory.setItem(22, ItemBuilder.of(Material.BARRIER)
                    .name(mu.raw("gui-party-invite-empty-title"))
                    .lore(mu.getLoreLines("gui-party-invite-empty"))
                    .build());
        }

        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW)
                .name(mu.raw("gui-party-profile-back"))
                .build());

        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil mu = plugin.getMessageUtil();
        PartyManager pm = plugin.getPartyManager();
        // Reloaded and rechecked on every click, including back, so a member who lost rights is
        // refused.
        Party fresh = pm.getPartyById(party.getId());
        if (fresh == null) {
            mu.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        PartyMember me = fresh.getMember(player.getUniqueId());
        if (me == null || !me.getRole().canManageMembers()) {
            mu.send(player, "party-no-permission-manage");
            return;
        }

        if (event.getSlot() == SLOT_BACK) {
            new PartyMembersMenu(plugin, fresh).open(player);
            return;
        }

        Player target = slotMap.get(event.getSlot());
        if (target == null) return;

        int max = pm.getMaxMembers();
        // A maximum of 0 or less means no limit; with a limit of 10 and 10 members, no invite is
        // attempted.
        if (max > 0 && fresh.getMemberCount() >= max) {
            mu.send(player, "party-full", "max", String.valueOf(max));
        } else if (pm.invite(fresh, target.getUniqueId(), target.getName(), player.getUniqueId()) == null) {
            mu.send(player, "party-invite-already", "player", target.getName());
        } else {
            mu.send(player, "party-invite-sent", "player", target.getName());
            // The target may have left since the menu opened, so only online players get the
            // notice.
            if (target.isOnline()) {
                mu.send(target, "party-invite-received",
                        "name", fresh.getName(), "player", player.getName());
            }
        }
        // Redrawn with the fresh party so the list is checked again against current membership and
        // invitations.
        new PartyInviteMenu(plugin, fresh).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
