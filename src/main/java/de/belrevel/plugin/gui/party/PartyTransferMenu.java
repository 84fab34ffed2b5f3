/*
 * Leader-only chooser that lists the party's non-leader members as player heads and hands
 * leadership to the one clicked. open fills the first slots with heads and records in slotMap
 * which member UUID sits in each slot, and onClick looks up the clicked slot there. Because the
 * Party passed in may be stale, onClick reloads it by id and checks that the clicker is still
 * leader and the target still a member before calling transferLeadership. It then shows the
 * profile of the party fetched again.
 */
package de.belrevel.plugin.gui.party;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.gui.GUIHolder;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.model.PartyRole;
import de.belrevel.plugin.util.ItemBuilder;
import de.belrevel.plugin.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** Auswahl eines Members, an den die Leitung übergeben wird. */
public class PartyTransferMenu implements GUIHolder {

    /**
     * Middle of the bottom row of the 54-slot inventory; member heads use only slots 0–44 above
     * it.
     */
    private static final int SLOT_BACK = 49;

    private final BelreVelPlugin plugin;
    private final Party party;
    private Inventory inventory;
    /**
     * Slot index to member UUID, valid only for the inventory built by the latest open.
     */
    private final Map<Integer, UUID> slotMap = new HashMap<>();

    public PartyTransferMenu(BelreVelPlugin plugin, Party party) {
        this.plugin = plugin;
        this.party = party;
    }

    public void open(Player player) {
        MessageUtil msg = plugin.getMessageUtil();
        inventory = Bukkit.createInventory(this, 54,
                msg.get("gui-party-edit-title", "name", party.getName()));
        // Cleared before refilling so that slots from an earlier, larger member list don't point
        // to someone no longer shown.
        slotMap.clear();
        int slot = 0;
        for (PartyMember m : party.getMembers()) {
            // Members past the 45th shown head are left out.
            if (slot >= 45) break;
            // Skipping the leader doesn't advance slot, so the heads stay packed without gaps.
            if (m.getRole() == PartyRole.LEADER) continue;
            OfflinePlayer off = Bukkit.getOfflinePlayer(m.getPlayerUuid());
            inventory.setItem(slot, ItemBuilder.of(Material.PLAYER_HEAD).skullOwner(off)
                    .name("&e" + m.getPlayerName())
                    .lore(msg.raw("gui-party-edit-transfer-name"))
                    .build());
            slotMap.put(slot, m.getPlayerUuid());
            slot++;
        }
        inventory.setItem(SLOT_BACK, ItemBuilder.of(Material.ARROW).name(msg.raw("gui-party-manage-back")).build());
        player.openInventory(inventory);
    }

    @Override
    public void onClick(Player player, InventoryClickEvent event) {
        MessageUtil msg = plugin.getMessageUtil();
        Party fresh = plugin.getPartyManager().getPartyById(party.getId());
        if (fresh == null) {
            msg.send(player, "party-not-found");
            new PartyMainMenu(plugin).open(player);
            return;
        }
        PartyMember me = fresh.getMember(player.getUniqueId());
        // This check also runs before the back button, so a player who lost leadership can't use
        // it.
        if (me == null || !me.getRole().isLeader()) {
            msg.send(player, "party-only-leader");
            return;
        }
        if (event.getSlot() == SLOT_BACK) {
            new PartyEditMenu(plugin, fresh).open(player);
            return;
        }
        UUID target = slotMap.get(event.getSlot());
        if (target == null) return;
        PartyMember tm = fresh.getMember(target);
        // A target who left since the menu opened is ignored silently.
        if (tm == null) return;
        plugin.getPartyManager().transferLeadership(fresh, target);
        msg.send(player, "party-leadership-transferred", "player", tm.getPlayerName());
        // The party is looked up again after the transfer rather than reusing fresh.
        new PartyProfileMenu(plugin, plugin.getPartyManager().getPartyById(fresh.getId())).open(player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
