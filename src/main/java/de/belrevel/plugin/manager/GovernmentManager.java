/*
 * Runs the offices of the state and their holders on top of DatabaseManager. Office reads and
 * edits are thin wrappers that log any SQLException and fall back to an empty list, null, false or
 * 0. A change of holder follows a fixed order: archive the outgoing holder, remove their LuckPerms
 * group, write the new holder to the database and copy it onto the Office object, then grant the
 * group. Resigning, impeachment and expiry first try a deputy takeover and leave the office vacant
 * if that does not happen. Config flags are read on every call, so edits to the config apply
 * without rebuilding this manager.
 */
package de.belrevel.plugin.manager;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.data.DatabaseManager;
import de.belrevel.plugin.model.GovernmentRecord;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.util.MessageUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

/**
 * Verwaltet die Staats-Logik: Inhaber-Wechsel, Vertreter-Übernahme,
 * Amtsperioden, Staatsarchiv sowie die feierliche Vereidigung.
 */
public class GovernmentManager {

    private final BelreVelPlugin plugin;
    /**
     * Fetched once in the constructor, so the plugin's DatabaseManager must already exist when
     * this manager is built.
     */
    private final DatabaseManager db;

    public GovernmentManager(BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CRUD
    // ─────────────────────────────────────────────────────────────────────────

    public List<Office> getAllOffices() {
        try {
            // On failure this returns an immutable empty list, so callers can loop over the result
            // without a null check.
            return db.getAllOffices();
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    public Office getOffice(int id) {
        try {
            // Returns null on an SQL error, so callers must null-check the result.
            return db.getOfficeById(id);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public Office getOfficeByName(String name) {
        try {
            return db.getOfficeByName(name);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public boolean isNameTaken(String name) {
        // An SQL error inside getOfficeByName also yields null, so a failed lookup reports the
        // name as free.
        return getOfficeByName(name) != null;
    }

    public int getOfficeCount() {
        try {
            return db.countOffices();
        } catch (SQLException e) {
            log(e);
            // A result of 0 can mean no offices or a failed count.
            return 0;
        }
    }

    public Office createOffice(String name, String icon, long termDuration, String permissionGroup) {
        try {
            return db.createOffice(name, icon, termDuration, permissionGroup);
        } catch (SQLException e) {
            log(e);
            return null;
        }
    }

    public boolean deleteOffice(Office office) {
        // LuckPerms-Gruppe entfernen
        if (!office.isVacant() && !office.getPermissionGroup().isBlank()) {
            plugin.getLuckPermsHook().removeGroup(office.getHolderUuid(), office.getPermissionGroup());
        }
        try {
            return db.deleteOffice(office.getId());
        } catch (SQLException e) {
            log(e);
            return false;
        }
    }

    public void setName(Office office, String name) {
        try {
            // The database is written first, and the Office object changes only if that write
            // succeeds, so memory never shows a value the table lacks; the three setters below
            // follow the same pattern.
            db.updateOfficeField(office.getId(), "name", name);
            office.setName(name);
        } catch (SQLException e) {
            log(e);
        }
    }

    public void setIcon(Office office, String icon) {
        try {
            db.updateOfficeField(office.getId(), "icon", icon);
            office.setIcon(icon);
        } catch (SQLException e) {
            log(e);
        }
    }

    public void setTermDuration(Office office, long durationMillis) {
        try {
            // The duration is stored in milliseconds in the term_duration column.
            db.updateOfficeLong(office.getId(), "term_duration", durationMillis);
            office.setTermDurationMillis(durationMillis);
        } catch (SQLException e) {
            log(e);
        }
    }

    public void setPermissionGroup(Office office, String group) {
        try {
            db.updateOfficeField(office.getId(), "permission_group", group);
            office.setPermissionGroup(group);
        } catch (SQLException e) {
            log(e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inhaber-Wechsel
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Setzt einen neuen Inhaber ein. Archiviert den bisherigen Inhaber mit
     * dem angegebenen {@link GovernmentRecord.EndReason}.
     *
     * @param previousEndReason Grund für das Archiv des alten Inhabers
     */
    public void appoint(Office office, UUID newHolderUuid, String newHolderName,
                        int partyId, GovernmentRecord.EndReason previousEndReason) {
        // 1. Alten Inhaber archivieren (falls vorhanden)
        archiveCurrentHolder(office, previousEndReason, "");

        // LuckPerms-Gruppe des alten Inhabers entfernen
        if (!office.isVacant() && !office.getPermissionGroup().isBlank()) {
            // This still names the outgoing holder, because archiveCurrentHolder only reads the
            // office and does not clear it.
            plugin.getLuckPermsHook().removeGroup(office.getHolderUuid(), office.getPermissionGroup());
        }

        // 2. Neuen Inhaber setzen
        long now = System.currentTimeMillis();
        try {
            // One timestamp serves as both the term start and the swearing-in time, so the two
            // always match for a fresh appointment.
            db.setOfficeHolder(office.getId(), newHolderUuid, newHolderName, now, partyId, now);
            office.setHolderUuid(newHolderUuid);
            office.setHolderName(newHolderName);
            office.setTermStart(now);
            office.setPartyId(partyId);
            office.setSwornInAt(now);
        } catch (SQLException e) {
            log(e);
            // Returning here skips the group grant and the ceremony, but the outgoing holder is
            // already archived and has already lost their group.
            return;
        }

        // 3. LuckPerms-Gruppe vergeben
        if (!office.getPermissionGroup().isBlank()) {
            // Granted only after the holder row is written, so a failed write never hands out the
            // group.
            plugin.getLuckPermsHook().addGroup(newHolderUuid, office.getPermissionGroup());
        }

        // 4. Feierliche Vereidigung
        announceSwearingIn(office, newHolderName);
    }

    /**
     * Lässt den aktuellen Inhaber zurücktreten.
     * Der Sonderfall der Vertreter-Übernahme greift, falls aktiviert.
     */
    public void resign(Office office, String reasonText) {
        // Archiving must come before promotion or clearing, because both overwrite the holder
        // fields that the record reads.
        archiveCurrentHolder(office, GovernmentRecord.EndReason.RESIGNED, reasonText);
        // Falls back to a vacant office when takeover is disabled, there is no deputy, or the
        // promotion's database write fails.
        if (!promoteDeputyIfEnabled(office)) {
            clearHolder(office);
        }
    }

    /**
     * Enthebt den aktuellen Inhaber seines Amtes.
     */
    public void impeach(Office office, String reasonText) {
        // Same flow as resign, with the IMPEACHED reason recorded in the archive.
        archiveCurrentHolder(office, GovernmentRecord.EndReason.IMPEACHED, reasonText);
        if (!promoteDeputyIfEnabled(office)) {
            clearHolder(office);
        }
    }

    /**
     * Beendet die reguläre Amtszeit des aktuellen Inhabers.
     */
    public void endTerm(Office office) {
        // No reason text is stored for a regular end of term.
        archiveCurrentHolder(office, GovernmentRecord.EndReason.TERM_ENDED, "");
        if (!promoteDeputyIfEnabled(office)) {
            clearHolder(office);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vertreter-Übernahme
    // ─────────────────────────────────────────────────────────────────────────

    private boolean promoteDeputyIfEnabled(Office office) {
        boolean enabled = plugin.getConfig().getBoolean("government.auto-deputy-takeover", true);
        boolean deputiesOn = plugin.getConfig().getBoolean("government.deputies-enabled", true);
        // Both flags default to true, so a takeover happens unless one of them is turned off or
        // the office has no deputy.
        if (!enabled || !deputiesOn || !office.hasDeputy()) return false;

        // Alter LuckPerms-Group entfernen (war schon im Archiv erwähnt, hier nur Gruppe loswerden)
        if (!office.isVacant() && !office.getPermissionGroup().isBlank()) {
            // The outgoing holder is already archived by the caller, so only their group has to go
            // here.
            plugin.getLuckPermsHook().removeGroup(office.getHolderUuid(), office.getPermissionGroup());
        }

        UUID deputyUuid = office.getDeputyUuid();
        String deputyName = office.getDeputyName();
        long now = System.currentTimeMillis();

        try {
            // The promoted deputy gets party id -1, which means no party, because the office's
            // party link belonged to the old holder.
            db.setOfficeHolder(office.getId(), deputyUuid, deputyName, now, -1, now);
            // Holder and deputy are written in two statements; if the second fails, the first has
            // already made the deputy the holder in the database.
            db.setOfficeDeputy(office.getId(), null, "");
            office.setHolderUuid(deputyUuid);
            office.setHolderName(deputyName);
            office.setTermStart(now);
            office.setPartyId(-1);
            office.setSwornInAt(now);
            office.setDeputyUuid(null);
            office.setDeputyName("");
        } catch (SQLException e) {
            log(e);
            // False makes the caller run clearHolder, which vacates the office.
            return false;
        }

        if (!office.getPermissionGroup().isBlank()) {
            plugin.getLuckPermsHook().addGroup(deputyUuid, office.getPermissionGroup());
        }

        MessageUtil msg = plugin.getMessageUtil();
        // The takeover uses its own broadcast and skips the swearing-in ceremony that appoint
        // runs.
        if (plugin.getConfig().getBoolean("government.broadcasts", true)) {
            Bukkit.broadcastMessage(msg.prefix() + msg.get("gov-deputy-takeover-broadcast",
                    "player", deputyName, "office", office.getName()));
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vakanz
    // ─────────────────────────────────────────────────────────────────────────

    private void clearHolder(Office office) {
        // The group is removed while the holder UUID is still set, since the next steps null it.
        if (!office.isVacant() && !office.getPermissionGroup().isBlank()) {
            plugin.getLuckPermsHook().removeGroup(office.getHolderUuid(), office.getPermissionGroup());
        }
        try {
            // A vacancy is stored as a null UUID, an empty name, zero timestamps and party id -1.
            db.setOfficeHolder(office.getId(), null, "", 0L, -1, 0L);
            office.setHolderUuid(null);
            office.setHolderName("");
            office.setTermStart(0L);
            office.setPartyId(-1);
            office.setSwornInAt(0L);
        } catch (SQLException e) {
            log(e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Staatsarchiv
    // ─────────────────────────────────────────────────────────────────────────

    private void archiveCurrentHolder(Office office, GovernmentRecord.EndReason reason, String reasonText) {
        // A vacant office has no one to archive, and history can be turned off in the config.
        if (office.isVacant()) return;
        if (!plugin.getConfig().getBoolean("government.save-history", true)) return;

        String partyName = "";
        // The party's name is copied as text now, so the record keeps it however the party changes
        // later.
        if (office.hasParty()) {
            Party p = plugin.getPartyManager().getPartyById(office.getPartyId());
            if (p != null) partyName = p.getName();
        }
        // Id -1 marks a record with no id yet; the end time is the moment of archiving, and the
        // deputy at that time is recorded too.
        GovernmentRecord record = new GovernmentRecord(
                -1,
                office.getName(),
                office.getHolderName(),
                office.getDeputyName(),
                partyName,
                office.getTermStart(),
                System.currentTimeMillis(),
                reason,
                reasonText
        );
        try {
            db.saveGovernmentRecord(record);
        } catch (SQLException e) {
            // A failed archive write is only logged; the holder change that follows still goes
            // ahead.
            log(e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vertreter setzen / entfernen
    // ─────────────────────────────────────────────────────────────────────────

    public void setDeputy(Office office, UUID deputyUuid, String deputyName) {
        try {
            db.setOfficeDeputy(office.getId(), deputyUuid, deputyName);
            office.setDeputyUuid(deputyUuid);
            // A null name becomes an empty string in memory, while the database call gets the
            // value as passed.
            office.setDeputyName(deputyName != null ? deputyName : "");
        } catch (SQLException e) {
            log(e);
        }
    }

    public void clearDeputy(Office office) {
        // Clearing is setting a null UUID and an empty name.
        setDeputy(office, null, "");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Vereidigungszeremonie
    // ─────────────────────────────────────────────────────────────────────────

    private void announceSwearingIn(Office office, String holderName) {
        MessageUtil msg = plugin.getMessageUtil();

        // Ankündigungstext
        if (plugin.getConfig().getBoolean("government.broadcasts", true)) {
            String announcement = msg.prefix() + msg.get("gov-sworn-in-broadcast",
                    "player", holderName, "office", office.getName());
            Bukkit.broadcastMessage(announcement);
        }

        // Feuerwerk + Sound für den Spieler (wenn online)
        Player player = Bukkit.getPlayer(office.getHolderUuid());
        if (player == null) return;

        FileConfiguration cfg = plugin.getConfig();

        if (cfg.getBoolean("government.swearing-in.sound", true)) {
            try {
                // Catching Throwable keeps a failed sound from stopping the fireworks step or the
                // appointment.
                player.getWorld().playSound(player.getLocation(),
                        Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
            } catch (Throwable ignored) {}
        }

        if (cfg.getBoolean("government.swearing-in.fireworks", true)) {
            // The firework spawns at the player's current position.
            spawnFirework(player.getLocation());
        }
    }

    private void spawnFirework(Location location) {
        try {
            // Any failure while spawning or styling the rocket is swallowed, since the firework is
            // decoration only.
            Firework fw = location.getWorld().spawn(location, Firework.class);
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .withColor(Color.YELLOW, Color.WHITE)
                    .withFade(Color.ORANGE)
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .trail(true)
                    .flicker(true)
                    .build());
            // Power 1 keeps the flight short so it bursts close to the player.
            meta.setPower(1);
            fw.setFireworkMeta(meta);
        } catch (Throwable ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Term-Expiry-Check
    // ─────────────────────────────────────────────────────────────────────────

    public void checkExpiredTerms() {
        // Offices are reloaded from the database on every sweep rather than taken from a cache.
        List<Office> offices = getAllOffices();
        for (Office office : offices) {
            if (office.isTermExpired()) {
                // The name is captured first, because endTerm either clears it or replaces it with
                // the deputy's name.
                String holderName = office.getHolderName();
                endTerm(office);
                if (plugin.getConfig().getBoolean("government.broadcasts", true)) {
                    MessageUtil msg = plugin.getMessageUtil();
                    // Sent after endTerm, so when a deputy takes over, the takeover broadcast
                    // appears before this one.
                    Bukkit.broadcastMessage(msg.prefix() + msg.get("gov-term-ended-broadcast",
                            "player", holderName, "office", office.getName()));
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Archiv-Abfragen
    // ─────────────────────────────────────────────────────────────────────────

    public List<GovernmentRecord> getHistory(int limit) {
        try {
            // The limit is passed through to the database query unchanged.
            return db.getGovernmentHistory(limit);
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    public List<GovernmentRecord> getHistoryForOffice(String officeName, int limit) {
        try {
            // Offices are matched by name, because archive records store the office name and not
            // its id.
            return db.getGovernmentHistoryForOffice(officeName, limit);
        } catch (SQLException e) {
            log(e);
            return List.of();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helfer
    // ─────────────────────────────────────────────────────────────────────────

    private void log(SQLException e) {
        // Every database failure in this manager is logged at SEVERE with its stack trace.
        plugin.getLogger().log(Level.SEVERE, "Datenbankfehler im GovernmentManager", e);
    }
}
