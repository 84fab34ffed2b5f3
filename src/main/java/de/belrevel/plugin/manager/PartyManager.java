/*
 * Manages political parties through DatabaseManager: config getters with defaults, lookups,
 * creation and dissolution, field edits, membership and invitations. Every database call is
 * wrapped, and an SQLException is logged and swapped for a fallback whose direction varies: the
 * tag and color checks report "taken" on error, while isInAnyParty and hasInvite report false.
 * Edits write the database first and then copy the change onto the Party object passed in.
 * acceptInvite combines the membership checks, inserting the member and deleting the invite.
 */
package de.belrevel.plugin.manager;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.data.DatabaseManager;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyInvite;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.model.PartyRole;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * Verwaltet die Partei-Logik: Gründung, Mitglied-Verwaltung, Einladungen
 * sowie Zugriff auf die Datenbank.
 */
public class PartyManager {

    private final BelreVelPlugin plugin;
    private final DatabaseManager db;

    public PartyManager(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Konfigurations-Helfer
    // ─────────────────────────────────────────────────────────────────────────

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("parties.enabled", true);
    }

    public int getMaxParties() {
        // Defaults to 0 when the key is missing.
        return plugin.getConfig().getInt("parties.max-parties", 0);
    }

    public int getMaxMembers() {
        // Default 0; acceptInvite treats 0 or less as no member limit.
        return plugin.getConfig().getInt("parties.max-members", 0);
    }

    public int getMaxDeputies() {
        return plugin.getConfig().getInt("parties.max-deputies", 3);
    }

    public boolean isCostEnabled() {
        return plugin.getConfig().getBoolean("parties.cost-enabled", true);
    }

    public double getCostAmount() {
        return plugin.getConfig().getDouble("parties.cost-amount", 5000.0);
    }

    public boolean isAllowDuplicateColors() {
        return plugin.getConfig().getBoolean("parties.allow-duplicate-colors", false);
    }

    public long getInviteDurationMillis() {
        long hours = plugin.getConfig().getLong("parties.invite-duration-hours", 24);
        // Converts hours to milliseconds, e.g. 24 h × 60 × 60 × 1000 = 86,400,000 ms.
        return hours * 60L * 60L * 1000L;
    }

    public boolean isArchiveOnDissolve() {
        // Decides whether dissolveParty keeps the row as archived or deletes it.
        return plugin.getConfig().getBoolean("parties.archive-on-dissolve", false);
    }

    public int getMaxNameLength() {
        return plugin.getConfig().getInt("parties.max-name-length", 32);
    }

    public int getMaxDescriptionLength() {
        return plugin.getConfig().getInt("parties.max-description-length", 256);
    }

    public int getMinTagLength() {
        return plugin.getConfig().getInt("parties.min-tag-length", 2);
    }

    public int getMaxTagLength() {
        return plugin.getConfig().getInt("parties.max-tag-length", 6);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lesen
    // ─────────────────────────────────────────────────────────────────────────

    public List<Party> getAllParties() {
        try {
            return db.getAllParties(false);
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    public Party getParty(String name) {
        try {
            return db.getPartyByName(name);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public Party getPartyById(int id) {
        try {
            return db.getPartyById(id);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public Party getPartyOfPlayer(UUID playerUuid) {
        try {
            int id = db.getPartyIdOfPlayer(playerUuid);
            // A negative id means the player is in no party, so no second query is made.
            return id < 0 ? null : db.getPartyById(id);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public boolean isInAnyParty(UUID playerUuid) {
        try {
            // An SQL error gives false, the same answer as not being in any party.
            return db.getPartyIdOfPlayer(playerUuid) >= 0;
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    public boolean isNameTaken(String name) {
        return getParty(name) != null;
    }

    public boolean isTagTaken(String tag) {
        try {
            return db.getPartyByTag(tag) != null;
        } catch (SQLException e) {
            log(e);
            // Reporting "taken" on error means a database failure blocks a new tag rather than
            // letting a duplicate through.
            return true;
        }
    }

    public boolean isColorTaken(ChatColor color) {
        try {
            // The color is compared by its enum name, the same form that createParty and setColor
            // store.
            return db.isColorTaken(color.name(), -1);
        } catch (SQLException e) {
            log(e);
            return true;
        }
    }

    public int getPartyCount() {
        try {
            return db.countParties(false);
        } catch (SQLException e) {
            log(e);
            return 0;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Erstellung / Auflösung
    // ─────────────────────────────────────────────────────────────────────────

    public Party createParty(String name, String tag, ChatColor color, String description,
                             String program, Material icon, UUID leaderUuid, String leaderName) {
        try {
            // Color and icon are stored by enum name; a null color or icon throws a
            // NullPointerException, which this catch does not handle.
            return db.createParty(name, tag, color.name(), description, program,
                    icon.name(), leaderUuid, leaderName);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public boolean dissolveParty(Party party) {
        try {
            // The config chooses between keeping the row as archived and deleting it; only the
            // archive path updates the Party object.
            if (isArchiveOnDissolve()) {
                db.updatePartyArchived(party.getId(), true);
                party.setArchived(true);
            } else {
                db.deleteParty(party.getId());
            }
            return true;
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Updates
    // ─────────────────────────────────────────────────────────────────────────

    public void setName(Party party, String name) {
        try {
            // The database first, then memory, as in the other setters here; a failed write leaves
            // the Party object unchanged.
            db.updatePartyField(party.getId(), "name", name);
            party.setName(name);
        } catch (SQLException e) { log(e); }
    }

    public void setTag(Party party, String tag) {
        try {
            db.updatePartyField(party.getId(), "tag", tag);
            party.setTag(tag);
        } catch (SQLException e) { log(e); }
    }

    public void setColor(Party party, ChatColor color) {
        try {
            db.updatePartyField(party.getId(), "color", color.name());
            party.setColor(color);
        } catch (SQLException e) { log(e); }
    }

    public void setDescription(Party party, String description) {
        try {
            db.updatePartyField(party.getId(), "description", description);
            party.setDescription(description);
        } catch (SQLException e) { log(e); }
    }

    public void setProgram(Party party, String program) {
        try {
            db.updatePartyField(party.getId(), "program", program);
            party.setProgram(program);
        } catch (SQLException e) { log(e); }
    }

    public void setIcon(Party party, Material icon) {
        try {
            db.updatePartyField(party.getId(), "icon", icon.name());
            party.setIcon(icon);
        } catch (SQLException e) { log(e); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mitglied-Verwaltung
    // ─────────────────────────────────────────────────────────────────────────

    public boolean addMember(Party party, UUID playerUuid, String playerName, PartyRole role) {
        try {
            PartyMember m = db.addMember(party.getId(), playerUuid, playerName, role);
            // Null from the database means no member was stored, so the in-memory list stays as it
            // was.
            if (m == null) return false;
            party.addMember(m);
            return true;
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    public boolean removeMember(Party party, UUID playerUuid) {
        try {
            boolean removed = db.removeMember(party.getId(), playerUuid);
            if (removed) {
                // The in-memory list changes only when the database reports a removed row, matched
                // by player UUID.
                party.getMembers().removeIf(m -> m.getPlayerUuid().equals(playerUuid));
            }
            return removed;
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    public void setRole(Party party, UUID playerUuid, PartyRole role) {
        try {
            db.updateMemberRole(party.getId(), playerUuid, role);
            // The member may not be in the loaded list; then only the database row changes.
            PartyMember m = party.getMember(playerUuid);
            if (m != null) m.setRole(role);
        } catch (SQLException e) {
            log(e);
        }
    }

    public void transferLeadership(Party party, UUID newLeaderUuid) {
        try {
            UUID old = party.getLeaderUuid();
            // Three separate statements: demote the old leader, promote the new one, then update
            // the party's leader column.
            db.updateMemberRole(party.getId(), old, PartyRole.MEMBER);
            db.updateMemberRole(party.getId(), newLeaderUuid, PartyRole.LEADER);
            db.updatePartyLeader(party.getId(), newLeaderUuid);
            // In-Memory
            PartyMember oldM = party.getMember(old);
            if (oldM != null) oldM.setRole(PartyRole.MEMBER);
            PartyMember newM = party.getMember(newLeaderUuid);
            if (newM != null) newM.setRole(PartyRole.LEADER);
            party.setLeaderUuid(newLeaderUuid);
        } catch (SQLException e) {
            log(e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Einladungen
    // ─────────────────────────────────────────────────────────────────────────

    public PartyInvite invite(Party party, UUID invitedUuid, String invitedName, UUID inviterUuid) {
        try {
            // An existing invite also returns null, so callers cannot tell it from a database
            // error.
            if (db.hasInvite(party.getId(), invitedUuid)) return null;
            // The expiry time comes from the config at the moment the invite is created.
            return db.createInvite(party.getId(), invitedUuid, invitedName, inviterUuid,
                    getInviteDurationMillis());
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public boolean revokeInvite(Party party, UUID invitedUuid) {
        try {
            return db.deleteInvite(party.getId(), invitedUuid);
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    public List<PartyInvite> getInvitesForPlayer(UUID playerUuid) {
        try {
            return db.getInvitesForPlayer(playerUuid);
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    public List<PartyInvite> getInvitesForParty(int partyId) {
        try {
            return db.getInvitesForParty(partyId);
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    public boolean hasInvite(int partyId, UUID playerUuid) {
        try {
            return db.hasInvite(partyId, playerUuid);
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Akzeptiert eine Einladung: fügt den Spieler als Mitglied hinzu und entfernt danach die Einladung.
     *
     * @return true bei Erfolg, false bei Fehler (z.B. schon in einer Partei eingetreten)
     */
    public boolean acceptInvite(PartyInvite invite, UUID playerUuid, String playerName) {
        // Checks in order: no current party, party still exists, then room left under the member
        // limit.
        if (isInAnyParty(playerUuid)) return false;
        Party party = getPartyById(invite.getPartyId());
        if (party == null) return false;
        int max = getMaxMembers();
        // E.g. with max 10 and 10 members the invite is refused; with max 0 there is no limit.
        if (max > 0 && party.getMemberCount() >= max) return false;

        boolean added = addMember(party, playerUuid, playerName, PartyRole.MEMBER);
        if (added) {
            // The invite is deleted only after a successful add; if the delete fails, it is logged
            // and the join still counts.
            revokeInvite(party, playerUuid);
        }
        return added;
    }

    public void cleanupExpiredInvites() {
        // Expired invites are removed in one database call; errors are only logged.
        try { db.deleteExpiredInvites(); } catch (SQLException e) { log(e); }
    }

    private void log(SQLException e) {
        // Every database failure in this manager is logged at SEVERE with its stack trace.
        plugin.getLogger().log(Level.SEVERE, "Datenbankfehler im PartyManager", e);
    }
}
