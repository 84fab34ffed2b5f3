/*
 * Stores the plugin's elections, candidates, ballots, parties, memberships, invitations, election
 * history, offices and government history in one SQLite file, all through one shared JDBC
 * connection. connect() must succeed before any other call: it opens the file named by the config
 * key database.sqlite.file inside the plugin's data folder, turns on foreign-key enforcement,
 * creates missing tables and then adds any columns an older file lacks. Every public method except
 * connect and disconnect is synchronized on the instance, so threads take turns on the connection.
 * Reads turn rows into model objects and attach child rows through private loaders: candidates to
 * elections, members to parties, entries to history records. Deleting a parent row relies on ON
 * DELETE CASCADE to remove its children.
 */
package de.belrevel.plugin.data;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.GovernmentRecord;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.model.Party;
import de.belrevel.plugin.model.PartyInvite;
import de.belrevel.plugin.model.PartyMember;
import de.belrevel.plugin.model.PartyRole;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * Verwaltet die SQLite-Datenbank von BelreVel.
 *
 * Umfasst: Wahlen, Kandidaten, Stimmen, Parteien, Mitgliederverwaltung, Einladungen,
 * Briefwahl, mehrstufige Wahlen, Wahlhistorie, Amterverwaltung und Regierungshistorie.
 */
public class DatabaseManager {

    /**
     * Supplies the data folder, the configuration and the logger; it is set once in the
     * constructor.
     */
    private final BelreVelPlugin plugin;
    /**
     * The one connection used by every query here. It stays null until connect() succeeds.
     * disconnect() closes it but leaves the field pointing at the closed object, so later calls
     * get an SQLException from the driver instead of reconnecting.
     */
    private Connection connection;

    /**
     * Opens nothing; connect() has to be called before any data method is used.
     */
    public DatabaseManager(BelreVelPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean connect() {
        try {
            File dataFolder = plugin.getDataFolder();
            // Creates the folder and its parents on a fresh install so SQLite can create the
            // database file inside it.
            if (!dataFolder.exists()) dataFolder.mkdirs();

            // Falls back to belrevel.db when the config does not set a file name.
            String fileName = plugin.getConfig().getString("database.sqlite.file", "belrevel.db");
            File dbFile = new File(dataFolder, fileName);

            // The SQLite driver creates the file if it does not exist yet, so a first start yields
            // an empty database that createTables then fills.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON;");
            }

            // Order matters here: migrateSchema inspects and alters these tables, so they must
            // exist first. On a new file the base columns come from here and migration then adds
            // the rest, so old and new files end up with the same set of columns.
            createTables();
            migrateSchema();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Konnte keine Verbindung zur Datenbank herstellen!", e);
            return false;
        }
    }

    /**
     * The null check covers a manager whose connect() was never called or whose connection could
     * not be opened.
     */
    public void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Fehler beim Schliessen der Datenbankverbindung.", e);
            }
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes this a no-op for tables that already exist, even if their
     * columns differ. That is why columns added later are handled by migrateSchema instead of
     * being written into these statements.
     */
    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS elections (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        start_time INTEGER NOT NULL,
                        end_time INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        created_at INTEGER NOT NULL
                    );
                    """);

            // UNIQUE(election_id, player_uuid) lets a player stand only once per election, so a
            // second addCandidate for the same pair throws. The votes column is a running counter
            // kept next to the rows of the votes table.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS candidates (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        election_id INTEGER NOT NULL,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        votes INTEGER NOT NULL DEFAULT 0,
                        FOREIGN KEY (election_id) REFERENCES elections(id) ON DELETE CASCADE,
                        UNIQUE(election_id, player_uuid)
                    );
                    """);

            // UNIQUE(election_id, voter_uuid) allows one ballot per voter per election, whether
            // postal or not. castPostalVote detects repeat voters through this constraint. A vote
            // row is removed when either its election or its candidate is deleted.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS votes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        election_id INTEGER NOT NULL,
                        voter_uuid TEXT NOT NULL,
                        candidate_id INTEGER NOT NULL,
                        voted_at INTEGER NOT NULL,
                        FOREIGN KEY (election_id) REFERENCES elections(id) ON DELETE CASCADE,
                        FOREIGN KEY (candidate_id) REFERENCES candidates(id) ON DELETE CASCADE,
                        UNIQUE(election_id, voter_uuid)
                    );
                    """);

            // Only name is unique at the schema level, and it is compared exactly. Tag and color
            // may repeat here; getPartyByTag and isColorTaken are the lookups for them. archived
            // holds 0 or 1.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS parties (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        tag TEXT NOT NULL,
                        color TEXT NOT NULL,
                        description TEXT,
                        program TEXT,
                        icon TEXT NOT NULL,
                        leader_uuid TEXT NOT NULL,
                        founded_at INTEGER NOT NULL,
                        archived INTEGER NOT NULL DEFAULT 0,
                        won_elections INTEGER NOT NULL DEFAULT 0,
                        candidacies INTEGER NOT NULL DEFAULT 0
                    );
                    """);

            // UNIQUE(player_uuid), without party_id, limits each player to one membership across
            // all parties. That is why getPartyIdOfPlayer can read a single row.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS party_members (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        party_id INTEGER NOT NULL,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        role TEXT NOT NULL,
                        joined_at INTEGER NOT NULL,
                        FOREIGN KEY (party_id) REFERENCES parties(id) ON DELETE CASCADE,
                        UNIQUE(player_uuid)
                    );
                    """);

            // One open invite per party and player; a second createInvite for the same pair
            // throws. expires_at is an absolute time in milliseconds, compared against the clock
            // by deleteExpiredInvites.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS party_invites (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        party_id INTEGER NOT NULL,
                        invited_uuid TEXT NOT NULL,
                        invited_name TEXT NOT NULL,
                        inviter_uuid TEXT NOT NULL,
                        created_at INTEGER NOT NULL,
                        expires_at INTEGER NOT NULL,
                        FOREIGN KEY (party_id) REFERENCES parties(id) ON DELETE CASCADE,
                        UNIQUE(party_id, invited_uuid)
                    );
                    """);

            // History keeps names as text and has no foreign key to elections. Deleting an
            // election therefore does not touch its history, and winner_name may be NULL.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS election_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        election_name TEXT NOT NULL,
                        election_date INTEGER NOT NULL,
                        winner_name TEXT,
                        total_votes INTEGER NOT NULL,
                        rounds INTEGER NOT NULL DEFAULT 1,
                        had_runoff INTEGER NOT NULL DEFAULT 0,
                        postal_used INTEGER NOT NULL DEFAULT 0
                    );
                    """);

            // Entries cascade from their history row, so removing a history record in trimHistory
            // also removes its per-candidate lines.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS election_history_entries (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        history_id INTEGER NOT NULL,
                        player_name TEXT NOT NULL,
                        party_name TEXT,
                        votes INTEGER NOT NULL,
                        percentage REAL NOT NULL,
                        rank INTEGER NOT NULL,
                        FOREIGN KEY (history_id) REFERENCES election_history(id) ON DELETE CASCADE
                    );
                    """);

            // The defaults describe a vacant office: no holder or deputy UUID, empty names,
            // party_id -1 and zero timestamps. createOffice inserts only four columns and relies
            // on these defaults for the rest.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS offices (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        icon TEXT NOT NULL DEFAULT 'GOLDEN_HELMET',
                        term_duration INTEGER NOT NULL DEFAULT 0,
                        permission_group TEXT NOT NULL DEFAULT '',
                        holder_uuid TEXT,
                        holder_name TEXT NOT NULL DEFAULT '',
                        term_start INTEGER NOT NULL DEFAULT 0,
                        party_id INTEGER NOT NULL DEFAULT -1,
                        deputy_uuid TEXT,
                        deputy_name TEXT NOT NULL DEFAULT '',
                        sworn_in_at INTEGER NOT NULL DEFAULT 0
                    );
                    """);

            // Like election history, these rows are plain text with no link to offices or parties,
            // so they stay after an office or party is deleted.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS government_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        office_name TEXT NOT NULL,
                        holder_name TEXT NOT NULL,
                        deputy_name TEXT NOT NULL DEFAULT '',
                        party_name TEXT NOT NULL DEFAULT '',
                        term_start INTEGER NOT NULL,
                        term_end INTEGER NOT NULL,
                        end_reason TEXT NOT NULL,
                        reason_text TEXT NOT NULL DEFAULT ''
                    );
                    """);
        }
    }

    /**
     * Migriert das bestehende DB-Schema um neue Felder in bestehenden Tabellen,
     * ohne Daten zu verlieren. Existiert das Feld bereits, wird nichts gemacht.
     */
    private void migrateSchema() {
        // Each call runs on its own, and a failure only logs a warning before the next column is
        // tried. Every definition carries a constant DEFAULT, which SQLite requires when adding a
        // NOT NULL column; existing rows receive that value. For example, an old election row gets
        // max_rounds 1, current_round 1 and required_majority 0.5.
        addColumnIfMissing("elections", "campaign_start", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("candidates", "party_id", "INTEGER NOT NULL DEFAULT -1");
        addColumnIfMissing("candidates", "office", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing("candidates", "program_title", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing("candidates", "program_slogan", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing("candidates", "program_text", "TEXT NOT NULL DEFAULT ''");
        addColumnIfMissing("elections", "postal_enabled", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "postal_start", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "postal_end", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "postal_changeable", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "multi_round_enabled", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "max_rounds", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing("elections", "current_round", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing("elections", "required_majority", "REAL NOT NULL DEFAULT 0.5");
        addColumnIfMissing("elections", "keep_candidates", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing("elections", "runoff_enabled", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "is_runoff", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("votes", "postal", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing("elections", "office_id", "INTEGER NOT NULL DEFAULT -1");
    }

    /**
     * The table and column names are put directly into the SQL text. The only caller is
     * migrateSchema, which passes constants.
     */
    private void addColumnIfMissing(String table, String column, String definition) {
        boolean exists = false;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Konnte Tabelleninfo fuer " + table + " nicht lesen.", e);
            // If the table layout cannot be read, no ALTER is attempted. The column then stays
            // missing, and the safe getters in the mappers return their fallbacks.
            return;
        }
        if (exists) return;
        try (Statement st = connection.createStatement()) {
            // ADD COLUMN appends the column and keeps all existing rows and their data.
            st.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition + ";");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Konnte Spalte " + column + " nicht zu " + table + " hinzufuegen.", e);
        }
    }

    //
    // =========================================================================
    // Wahlen
    // =========================================================================
    //

    public synchronized Election createElection(String name, long startTime, long endTime) throws SQLException {
        // The election starts as PENDING and gets the current time as created_at; the columns
        // added by migration take their schema defaults. A name that already exists exactly
        // violates UNIQUE and throws.
        String sql = "INSERT INTO elections (name, start_time, end_time, status, created_at) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setLong(2, startTime);
            ps.setLong(3, endTime);
            ps.setString(4, ElectionStatus.PENDING.name());
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    int id = keys.getInt(1);
                    // The returned object is built from the arguments, not read back from the row,
                    // and it has no candidates attached. The method returns null only when the
                    // driver reports no generated key.
                    return new Election(id, name, startTime, endTime, ElectionStatus.PENDING);
                }
            }
        }
        return null;
    }

    public synchronized boolean deleteElection(int electionId) throws SQLException {
        // The cascade removes this election's candidates and votes. History rows are not linked
        // and remain. Returns false when no election has this id.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM elections WHERE id = ?")) {
            ps.setInt(1, electionId);
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized void updateElectionStatus(int electionId, ElectionStatus status) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE elections SET status = ? WHERE id = ?")) {
            // The status is stored as the enum constant name. mapElection reads it back with
            // valueOf, so renaming or removing a constant makes rows holding the old name
            // unreadable.
            ps.setString(1, status.name());
            ps.setInt(2, electionId);
            ps.executeUpdate();
        }
    }

    public synchronized Election getElectionByName(String name) throws SQLException {
        // Matching ignores case on both sides. Only the first matching row is returned, with its
        // candidates loaded, and null is returned when nothing matches.
        String sql = "SELECT * FROM elections WHERE LOWER(name) = LOWER(?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Election election = mapElection(rs);
                    loadCandidates(election);
                    return election;
                }
            }
        }
        return null;
    }

    public synchronized List<Election> getAllElections() throws SQLException {
        List<Election> elections = new ArrayList<>();
        // Newest elections come first. Each election costs one extra query to load its candidates.
        String sql = "SELECT * FROM elections ORDER BY created_at DESC";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Election election = mapElection(rs);
                loadCandidates(election);
                elections.add(election);
            }
        }
        return elections;
    }

    public synchronized List<Election> getElectionsByStatus(ElectionStatus status) throws SQLException {
        List<Election> elections = new ArrayList<>();
        // No ORDER BY is given, so the order of the returned elections is whatever SQLite
        // produces.
        String sql = "SELECT * FROM elections WHERE status = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, status.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Election election = mapElection(rs);
                    loadCandidates(election);
                    elections.add(election);
                }
            }
        }
        return elections;
    }

    /**
     * Reads the base columns directly and the migrated ones through safe getters that use the same
     * defaults as migrateSchema. An election therefore looks the same whether or not a column was
     * added. An unknown status text makes valueOf throw IllegalArgumentException, which is not
     * caught here.
     */
    private Election mapElection(ResultSet rs) throws SQLException {
        long campaignStart = 0;
        try {
            // The SQLite driver throws SQLException for an unknown column label, so a missing
            // campaign_start column reads as 0.
            campaignStart = rs.getLong("campaign_start");
        } catch (SQLException ignored) {
            // Spalte existiert noch nicht (wuerde durch migrateSchema hinzugefuegt)
        }
        Election election = new Election(
                rs.getInt("id"),
                rs.getString("name"),
                rs.getLong("start_time"),
                rs.getLong("end_time"),
                ElectionStatus.valueOf(rs.getString("status")),
                campaignStart
        );
        // Flags are stored as integers, and only the exact value 1 counts as true; 0 or any other
        // number gives false.
        election.setPostalEnabled(getIntSafe(rs, "postal_enabled", 0) == 1);
        election.setPostalStart(getLongSafe(rs, "postal_start", 0));
        election.setPostalEnd(getLongSafe(rs, "postal_end", 0));
        election.setPostalChangeable(getIntSafe(rs, "postal_changeable", 0) == 1);
        election.setMultiRoundEnabled(getIntSafe(rs, "multi_round_enabled", 0) == 1);
        // The fallbacks 1, 1 and 0.5 used here match the defaults migrateSchema gives these
        // columns.
        election.setMaxRounds(getIntSafe(rs, "max_rounds", 1));
        election.setCurrentRound(getIntSafe(rs, "current_round", 1));
        election.setRequiredMajority(getDoubleSafe(rs, "required_majority", 0.50));
        election.setKeepCandidatesBetweenRounds(getIntSafe(rs, "keep_candidates", 1) == 1);
        election.setRunoffEnabled(getIntSafe(rs, "runoff_enabled", 0) == 1);
        election.setRunoff(getIntSafe(rs, "is_runoff", 0) == 1);
        // -1 means the election is tied to no office, which matches the column default.
        election.setOfficeId(getIntSafe(rs, "office_id", -1));
        return election;
    }

    /**
     * The fallback is used only when the driver throws, for example for a missing column. A SQL
     * NULL comes back from getLong as 0, not as the fallback.
     */
    private long getLongSafe(ResultSet rs, String column, long fallback) {
        try { return rs.getLong(column); } catch (SQLException e) { return fallback; }
    }

    private double getDoubleSafe(ResultSet rs, String column, double fallback) {
        try { return rs.getDouble(column); } catch (SQLException e) { return fallback; }
    }

    //
    // Kandidaten
    //

    public synchronized Candidate addCandidate(int electionId, UUID playerUuid, String playerName) throws SQLException {
        // Only the base columns are written, so party_id starts at -1 and the office and program
        // texts start empty through their defaults. Registering the same player twice for one
        // election throws because of the unique constraint.
        String sql = "INSERT INTO candidates (election_id, player_uuid, player_name, votes) VALUES (?, ?, ?, 0)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, electionId);
            ps.setString(2, playerUuid.toString());
            ps.setString(3, playerName);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    int id = keys.getInt(1);
                    return new Candidate(id, electionId, playerUuid, playerName, 0);
                }
            }
        }
        return null;
    }

    public synchronized boolean removeCandidate(int electionId, UUID playerUuid) throws SQLException {
        // Deleting the candidate cascades to the votes cast for them. Those voters lose their
        // ballot row for this election, so hasVoted returns false for them afterwards. Returns
        // false when nothing matched.
        String sql = "DELETE FROM candidates WHERE election_id = ? AND player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            ps.setString(2, playerUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized boolean isCandidateRegistered(int electionId, UUID playerUuid) throws SQLException {
        // Only checks whether a row exists; no candidate data is read.
        String sql = "SELECT 1 FROM candidates WHERE election_id = ? AND player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            ps.setString(2, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public synchronized void updateCampaignStart(int electionId, long campaignStart) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE elections SET campaign_start = ? WHERE id = ?")) {
            // Writes the value as given, in the same long form as start_time and end_time.
            ps.setLong(1, campaignStart);
            ps.setInt(2, electionId);
            ps.executeUpdate();
        }
    }

    public synchronized void updateCandidateParty(int candidateId, int partyId) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE candidates SET party_id = ? WHERE id = ?")) {
            // -1 is the value used for "no party", matching the column default and the fallback in
            // loadCandidates.
            ps.setInt(1, partyId);
            ps.setInt(2, candidateId);
            ps.executeUpdate();
        }
    }

    public synchronized void updateCandidateField(int candidateId, String column, String value) throws SQLException {
        // The column name is put into the SQL text while the value is bound. column must therefore
        // be an existing text column of candidates, such as office or one of the program columns.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE candidates SET " + column + " = ? WHERE id = ?")) {
            ps.setString(1, value);
            ps.setInt(2, candidateId);
            ps.executeUpdate();
        }
    }

    private void loadCandidates(Election election) throws SQLException {
        // Sorting by votes descending puts the candidate with the most stored votes first in the
        // election's list. For equal counts no order is set.
        String sql = "SELECT * FROM candidates WHERE election_id = ? ORDER BY votes DESC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, election.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The optional columns from migration are read with safe getters, so a missing
                    // column yields -1 or an empty string instead of an exception.
                    election.addCandidate(new Candidate(
                            rs.getInt("id"),
                            rs.getInt("election_id"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            rs.getInt("votes"),
                            getIntSafe(rs, "party_id", -1),
                            getStringSafe(rs, "office", ""),
                            getStringSafe(rs, "program_title", ""),
                            getStringSafe(rs, "program_slogan", ""),
                            getStringSafe(rs, "program_text", "")
                    ));
                }
            }
        }
    }

    /**
     * Returns the fallback only when reading the column throws. A SQL NULL reads as 0.
     */
    private int getIntSafe(ResultSet rs, String column, int fallback) {
        try {
            return rs.getInt(column);
        } catch (SQLException e) {
            return fallback;
        }
    }

    /**
     * Unlike the numeric helpers, this one also turns a SQL NULL into the fallback, so callers
     * always get a non-null string as long as the fallback itself is not null.
     */
    private String getStringSafe(ResultSet rs, String column, String fallback) {
        try {
            String v = rs.getString(column);
            return v != null ? v : fallback;
        } catch (SQLException e) {
            return fallback;
        }
    }

    //
    // Stimmen
    //

    public synchronized boolean castVote(int electionId, UUID voterUuid, int candidateId) throws SQLException {
        // Returns false without writing anything if the voter already has any ballot row for this
        // election. Otherwise the vote row and the counter increase are committed together.
        if (hasVoted(electionId, voterUuid)) {
            return false;
        }

        String insertVote = "INSERT INTO votes (election_id, voter_uuid, candidate_id, voted_at) VALUES (?, ?, ?, ?)";
        String updateVotes = "UPDATE candidates SET votes = votes + 1 WHERE id = ?";

        // The current auto-commit mode is saved so the finally block can put it back. Later
        // statements then behave as they did before this call.
        boolean previousAutoCommit = connection.getAutoCommit();
        try {
            // With auto-commit off, the insert and the counter update become one transaction. The
            // candidates.votes counter therefore cannot get ahead of or fall behind the rows in
            // votes.
            connection.setAutoCommit(false);

            try (PreparedStatement ps = connection.prepareStatement(insertVote)) {
                ps.setInt(1, electionId);
                ps.setString(2, voterUuid.toString());
                ps.setInt(3, candidateId);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(updateVotes)) {
                ps.setInt(1, candidateId);
                ps.executeUpdate();
            }
            // Commits only after both statements ran. This is the only place where the success
            // value true is returned.
            connection.commit();
            return true;
        } catch (SQLException e) {
            // Any failure in either statement undoes both; a rejected insert, for example from a
            // foreign-key or unique violation, leaves no counter change. The original exception is
            // then rethrown to the caller.
            connection.rollback();
            throw e;
        } finally {
            // Runs after both commit and rollback, so the connection never stays in manual-commit
            // mode after this method.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * Any ballot row counts, whether postal or in-person.
     */
    public synchronized boolean hasVoted(int electionId, UUID voterUuid) throws SQLException {
        String sql = "SELECT 1 FROM votes WHERE election_id = ? AND voter_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            ps.setString(2, voterUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public synchronized int countVotes(int electionId) throws SQLException {
        // Counts ballot rows, postal ones included, straight from the votes table. The result does
        // not depend on the candidates.votes counters.
        String sql = "SELECT COUNT(*) AS c FROM votes WHERE election_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("c");
                }
            }
        }
        return 0;
    }

    //
    // =========================================================================
    // Parteien
    // =========================================================================
    //

    public synchronized Party createParty(String name, String tag, String color, String description, String program,
                                          String icon, UUID leaderUuid, String leaderName) throws SQLException {
        // One timestamp is taken for founded_at.
        long now = System.currentTimeMillis();
        String sql = "INSERT INTO parties (name, tag, color, description, program, icon, leader_uuid, founded_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        int partyId;
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, tag);
            ps.setString(3, color);
            ps.setString(4, description);
            ps.setString(5, program);
            ps.setString(6, icon);
            ps.setString(7, leaderUuid.toString());
            ps.setLong(8, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If no key is returned, the method gives back null before the leader is added.
                if (!keys.next()) {
                    return null;
                }
                partyId = keys.getInt(1);
            }
        }
        // Adds the founder as a LEADER member. Because party_members allows one row per player,
        // this throws if the leader already belongs to a party. The exception is passed on after
        // the party row has already been inserted.
        addMember(partyId, leaderUuid, leaderName, PartyRole.LEADER);
        // Reading the party back returns it with its leader member, the database defaults (not
        // archived, zero wins and candidacies) and the parsed color and icon.
        return getPartyById(partyId);
    }

    public synchronized boolean deleteParty(int partyId) throws SQLException {
        // Members and invites cascade with the party. The party_id values in candidates and
        // offices are plain integers with no foreign key, so they keep the deleted id.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM parties WHERE id = ?")) {
            ps.setInt(1, partyId);
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized void updatePartyField(int partyId, String column, String value) throws SQLException {
        // The column name is put into the SQL text and the value is bound as text. column must be
        // an existing column of parties.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE parties SET " + column + " = ? WHERE id = ?")) {
            ps.setString(1, value);
            ps.setInt(2, partyId);
            ps.executeUpdate();
        }
    }

    public synchronized void updatePartyArchived(int partyId, boolean archived) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE parties SET archived = ? WHERE id = ?")) {
            // Stored as 1 or 0. getAllParties and countParties with includeArchived false keep
            // only rows with 0.
            ps.setInt(1, archived ? 1 : 0);
            ps.setInt(2, partyId);
            ps.executeUpdate();
        }
    }

    /**
     * Changes only parties.leader_uuid. Member roles in party_members are not touched and have to
     * be changed through updateMemberRole.
     */
    public synchronized void updatePartyLeader(int partyId, UUID leaderUuid) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE parties SET leader_uuid = ? WHERE id = ?")) {
            ps.setString(1, leaderUuid.toString());
            ps.setInt(2, partyId);
            ps.executeUpdate();
        }
    }

    /**
     * Overwrites both counters with the given totals instead of adding to them, so the caller
     * passes the final values.
     */
    public synchronized void updatePartyStats(int partyId, int wonElections, int candidacies) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE parties SET won_elections = ?, candidacies = ? WHERE id = ?")) {
            ps.setInt(1, wonElections);
            ps.setInt(2, candidacies);
            ps.setInt(3, partyId);
            ps.executeUpdate();
        }
    }

    public synchronized Party getPartyById(int partyId) throws SQLException {
        // Returns null for an unknown id; otherwise the party is returned with its members ordered
        // by join time.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM parties WHERE id = ?")) {
            ps.setInt(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Party party = mapParty(rs);
                    loadMembers(party);
                    return party;
                }
            }
        }
        return null;
    }

    public synchronized Party getPartyByName(String name) throws SQLException {
        // Matching ignores case. The UNIQUE constraint compares exactly, so if two names differ
        // only in case, the first row found is returned.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM parties WHERE LOWER(name) = LOWER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Party party = mapParty(rs);
                    loadMembers(party);
                    return party;
                }
            }
        }
        return null;
    }

    public synchronized Party getPartyByTag(String tag) throws SQLException {
        // Tags are not unique in the schema. Without ORDER BY, the first matching row SQLite
        // yields is the party returned.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM parties WHERE LOWER(tag) = LOWER(?)")) {
            ps.setString(1, tag);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Party party = mapParty(rs);
                    loadMembers(party);
                    return party;
                }
            }
        }
        return null;
    }

    public synchronized boolean isColorTaken(String color, int excludePartyId) throws SQLException {
        // The color is compared exactly as stored. excludePartyId lets a party keep its own color
        // while editing. For a new party, pass an id no row has, such as -1, since AUTOINCREMENT
        // ids are positive.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM parties WHERE color = ? AND id != ?")) {
            ps.setString(1, color);
            ps.setInt(2, excludePartyId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public synchronized List<Party> getAllParties(boolean includeArchived) throws SQLException {
        List<Party> parties = new ArrayList<>();
        // Oldest party first. Each party costs one extra query for its members.
        String sql = includeArchived
                ? "SELECT * FROM parties ORDER BY founded_at ASC"
                : "SELECT * FROM parties WHERE archived = 0 ORDER BY founded_at ASC";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Party party = mapParty(rs);
                loadMembers(party);
                parties.add(party);
            }
        }
        return parties;
    }

    public synchronized int countParties(boolean includeArchived) throws SQLException {
        // Counts rows without loading members, unlike getAllParties.
        String sql = includeArchived
                ? "SELECT COUNT(*) AS c FROM parties"
                : "SELECT COUNT(*) AS c FROM parties WHERE archived = 0";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt("c");
            }
        }
        return 0;
    }

    private Party mapParty(ResultSet rs) throws SQLException {
        ChatColor color;
        // A stored name that is not a ChatColor constant falls back to WHITE instead of failing
        // the whole read.
        try {
            color = ChatColor.valueOf(rs.getString("color"));
        } catch (IllegalArgumentException e) {
            color = ChatColor.WHITE;
        }
        // matchMaterial returns null when the text names no material, and PAPER is used in that
        // case.
        Material icon = Material.matchMaterial(rs.getString("icon"));
        if (icon == null) icon = Material.PAPER;
        // UUID.fromString throws on a malformed leader_uuid. Unlike color and icon, the leader has
        // no fallback.
        return new Party(
                rs.getInt("id"),
                rs.getString("name"),
                rs.getString("tag"),
                color,
                rs.getString("description"),
                rs.getString("program"),
                icon,
                UUID.fromString(rs.getString("leader_uuid")),
                rs.getLong("founded_at"),
                rs.getInt("archived") == 1,
                rs.getInt("won_elections"),
                rs.getInt("candidacies")
        );
    }

    //
    // Parteimitglieder
    //

    public synchronized PartyMember addMember(int partyId, UUID playerUuid, String playerName, PartyRole role)
            throws SQLException {
        // The role is stored by enum name, and the returned member carries the same timestamp that
        // was written as joined_at. Adding a player who already has a membership anywhere throws
        // because of UNIQUE(player_uuid).
        long now = System.currentTimeMillis();
        String sql = "INSERT INTO party_members (party_id, player_uuid, player_name, role, joined_at) " +
                "VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, partyId);
            ps.setString(2, playerUuid.toString());
            ps.setString(3, playerName);
            ps.setString(4, role.name());
            ps.setLong(5, now);
            ps.executeUpdate();
        }
        return new PartyMember(playerUuid, playerName, role, now);
    }

    public synchronized boolean removeMember(int partyId, UUID playerUuid) throws SQLException {
        // Both party and player must match. For a player who belongs to another party nothing is
        // deleted and false is returned.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM party_members WHERE party_id = ? AND player_uuid = ?")) {
            ps.setInt(1, partyId);
            ps.setString(2, playerUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized void updateMemberRole(int partyId, UUID playerUuid, PartyRole role) throws SQLException {
        // Updates zero rows, without any error, when the player is not a member of that party.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE party_members SET role = ? WHERE party_id = ? AND player_uuid = ?")) {
            ps.setString(1, role.name());
            ps.setInt(2, partyId);
            ps.setString(3, playerUuid.toString());
            ps.executeUpdate();
        }
    }

    public synchronized int getPartyIdOfPlayer(UUID playerUuid) throws SQLException {
        // Returns -1 when the player has no membership. Otherwise there is exactly one row,
        // because player_uuid is unique.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT party_id FROM party_members WHERE player_uuid = ?")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("party_id");
                }
            }
        }
        return -1;
    }

    private void loadMembers(Party party) throws SQLException {
        // Members are added in order of joining. PartyRole.valueOf throws on a role text that no
        // constant matches.
        String sql = "SELECT * FROM party_members WHERE party_id = ? ORDER BY joined_at ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, party.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    party.addMember(new PartyMember(
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            PartyRole.valueOf(rs.getString("role")),
                            rs.getLong("joined_at")
                    ));
                }
            }
        }
    }

    //
    // Einladungen
    //

    public synchronized PartyInvite createInvite(int partyId, UUID invitedUuid, String invitedName,
                                                 UUID inviterUuid, long durationMillis) throws SQLException {
        // The expiry is an absolute time. For example, a duration of 300000 ms created at time t
        // expires at t + 300000, and the returned invite carries both values.
        long now = System.currentTimeMillis();
        long expires = now + durationMillis;
        String sql = "INSERT INTO party_invites (party_id, invited_uuid, invited_name, inviter_uuid, created_at, expires_at) " +
                "VALUES (?, ?, ?, ?, ?, ?)";
        // A second invite for the same party and player violates UNIQUE(party_id, invited_uuid)
        // and throws. The old invite has to be deleted first.
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, partyId);
            ps.setString(2, invitedUuid.toString());
            ps.setString(3, invitedName);
            ps.setString(4, inviterUuid.toString());
            ps.setLong(5, now);
            ps.setLong(6, expires);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return new PartyInvite(keys.getInt(1), partyId, invitedUuid, invitedName, inviterUuid, now, expires);
                }
            }
        }
        return null;
    }

    public synchronized boolean deleteInvite(int partyId, UUID invitedUuid) throws SQLException {
        // Returns false when no invite for this pair exists.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM party_invites WHERE party_id = ? AND invited_uuid = ?")) {
            ps.setInt(1, partyId);
            ps.setString(2, invitedUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized boolean hasInvite(int partyId, UUID invitedUuid) throws SQLException {
        // Checks only that the row exists, not expires_at. An expired invite still counts here
        // until deleteExpiredInvites removes it.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM party_invites WHERE party_id = ? AND invited_uuid = ?")) {
            ps.setInt(1, partyId);
            ps.setString(2, invitedUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public synchronized List<PartyInvite> getInvitesForPlayer(UUID invitedUuid) throws SQLException {
        List<PartyInvite> invites = new ArrayList<>();
        // Returns every stored invite for the player across parties, expired ones included, with
        // no order set.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM party_invites WHERE invited_uuid = ?")) {
            ps.setString(1, invitedUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    invites.add(mapInvite(rs));
                }
            }
        }
        return invites;
    }

    public synchronized List<PartyInvite> getInvitesForParty(int partyId) throws SQLException {
        List<PartyInvite> invites = new ArrayList<>();
        // Same as above but for one party's outgoing invites.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM party_invites WHERE party_id = ?")) {
            ps.setInt(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    invites.add(mapInvite(rs));
                }
            }
        }
        return invites;
    }

    public synchronized int deleteExpiredInvites() throws SQLException {
        // The comparison is <=, so an invite whose expires_at equals the current time is already
        // removed. Returns the number of deleted invites.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM party_invites WHERE expires_at <= ?")) {
            ps.setLong(1, System.currentTimeMillis());
            return ps.executeUpdate();
        }
    }

    /**
     * Both UUID columns go through UUID.fromString, which throws on malformed text.
     */
    private PartyInvite mapInvite(ResultSet rs) throws SQLException {
        return new PartyInvite(
                rs.getInt("id"),
                rs.getInt("party_id"),
                UUID.fromString(rs.getString("invited_uuid")),
                rs.getString("invited_name"),
                UUID.fromString(rs.getString("inviter_uuid")),
                rs.getLong("created_at"),
                rs.getLong("expires_at")
        );
    }

    //
    // =========================================================================
    // Erweiterte Wahloptionen (Briefwahl, mehrere Runden, Stichwahl)
    // =========================================================================
    //

    public synchronized void updateElectionLong(int electionId, String column, long value) throws SQLException {
        // The column name is put into the SQL text and the value is bound. column must be an
        // existing column of elections; these generic setters cover the options added by
        // migrateSchema.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE elections SET " + column + " = ? WHERE id = ?")) {
            ps.setLong(1, value);
            ps.setInt(2, electionId);
            ps.executeUpdate();
        }
    }

    public synchronized void updateElectionInt(int electionId, String column, int value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE elections SET " + column + " = ? WHERE id = ?")) {
            ps.setInt(1, value);
            ps.setInt(2, electionId);
            ps.executeUpdate();
        }
    }

    /**
     * Stores 1 or 0, matching mapElection, which treats only 1 as true.
     */
    public synchronized void updateElectionBool(int electionId, String column, boolean value) throws SQLException {
        updateElectionInt(electionId, column, value ? 1 : 0);
    }

    public synchronized void updateElectionDouble(int electionId, String column, double value) throws SQLException {
        // Meant for REAL columns such as required_majority, where 0.5 is the default fraction.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE elections SET " + column + " = ? WHERE id = ?")) {
            ps.setDouble(1, value);
            ps.setInt(2, electionId);
            ps.executeUpdate();
        }
    }

    //
    // Briefwahl-Stimmen
    //

    public synchronized boolean castPostalVote(int electionId, UUID voterUuid, int candidateId) throws SQLException {
        // Inserts with postal = 1 but leaves candidates.votes unchanged. syncCandidateVoteCounts
        // has to run before those counters reflect postal ballots.
        String sql = "INSERT INTO votes (election_id, voter_uuid, candidate_id, voted_at, postal) VALUES (?, ?, ?, ?, 1)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            ps.setString(2, voterUuid.toString());
            ps.setInt(3, candidateId);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Any existing ballot row for this election raises the constraint, so a postal vote
            // after an in-person vote also returns false.
            if (e.getErrorCode() != 19) throw e; // nur SQLITE_CONSTRAINT: schon gewählt
            return false;
        }
    }

    public synchronized boolean changePostalVote(int electionId, UUID voterUuid, int candidateId) throws SQLException {
        // Rewrites whatever ballot row the voter has for this election, postal or not, and
        // refreshes voted_at. Returns false when the voter has no row. Counters are not adjusted;
        // that is left to syncCandidateVoteCounts.
        String sql = "UPDATE votes SET candidate_id = ?, voted_at = ? WHERE election_id = ? AND voter_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, candidateId);
            ps.setLong(2, System.currentTimeMillis());
            ps.setInt(3, electionId);
            ps.setString(4, voterUuid.toString());
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized int countPostalVotes(int electionId) throws SQLException {
        // Counts only rows flagged postal = 1; countVotes includes these as well.
        String sql = "SELECT COUNT(*) AS c FROM votes WHERE election_id = ? AND postal = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("c");
            }
        }
        return 0;
    }

    /**
     * Neuberechnen der Kandidaten-Stimmen aus der Votes-Tabelle.
     */
    public synchronized void syncCandidateVoteCounts(int electionId) throws SQLException {
        // A correlated subquery recounts each candidate of the election from the ballot rows. For
        // example, a candidate with three rows in votes gets votes = 3, and one with no rows gets
        // 0, whatever the counters held before.
        String sql = "UPDATE candidates SET votes = " +
                "(SELECT COUNT(*) FROM votes WHERE votes.candidate_id = candidates.id) " +
                "WHERE election_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, electionId);
            ps.executeUpdate();
        }
    }

    /**
     * Loescht alle Stimmen fuer eine neue Runde einer mehrstufigen Wahl
     * und setzt die Stimmenzahlen der Kandidaten zurueck.
     */
    public synchronized void resetVotesForNewRound(int electionId) throws SQLException {
        // Removes every ballot of the election, postal ones included, so each voter can vote again
        // in the next round. The delete and the reset below are two separate statements.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM votes WHERE election_id = ?")) {
            ps.setInt(1, electionId);
            ps.executeUpdate();
        }
        // Setting every counter to 0 keeps candidates.votes consistent with the now empty votes
        // table for this election.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE candidates SET votes = 0 WHERE election_id = ?")) {
            ps.setInt(1, electionId);
            ps.executeUpdate();
        }
    }

    /**
     * Entfernt alle Kandidaten einer Wahl, die nicht in {@code keepIds} enthalten sind.
     */
    public synchronized void keepOnlyCandidates(int electionId, List<Integer> keepIds) throws SQLException {
        // An empty list returns without deleting anything. It does not mean "keep no candidates".
        if (keepIds.isEmpty()) return;
        // Builds one placeholder per id. For keepIds [4, 9] this gives "?,?", so the statement
        // ends in "id NOT IN (?,?)".
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < keepIds.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        String sql = "DELETE FROM candidates WHERE election_id = ? AND id NOT IN (" + placeholders + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Parameter 1 is the election. The kept ids start at index 2, so for [4, 9] indexes 2
            // and 3 receive 4 and 9.
            ps.setInt(1, electionId);
            for (int i = 0; i < keepIds.size(); i++) {
                ps.setInt(i + 2, keepIds.get(i));
            }
            // Removed candidates take their ballot rows with them through the cascade.
            ps.executeUpdate();
        }
    }

    //
    // =========================================================================
    // Wahlhistorie
    // =========================================================================
    //

    public synchronized int saveHistory(ElectionRecord record) throws SQLException {
        // The header row is written first because each entry needs the generated id as its
        // history_id. winner_name may be null, since that column allows NULL.
        String sql = "INSERT INTO election_history (election_name, election_date, winner_name, total_votes, " +
                "rounds, had_runoff, postal_used) VALUES (?, ?, ?, ?, ?, ?, ?)";
        int historyId;
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, record.getElectionName());
            ps.setLong(2, record.getElectionDate());
            ps.setString(3, record.getWinnerName());
            ps.setInt(4, record.getTotalVotes());
            ps.setInt(5, record.getRounds());
            ps.setInt(6, record.hadRunoff() ? 1 : 0);
            ps.setInt(7, record.isPostalUsed() ? 1 : 0);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Without a generated key, -1 is returned and no entries are written.
                if (!keys.next()) return -1;
                historyId = keys.getInt(1);
            }
        }

        String entrySql = "INSERT INTO election_history_entries " +
                "(history_id, player_name, party_name, votes, percentage, rank) VALUES (?, ?, ?, ?, ?, ?)";
        // All entries are sent as one batch. An empty entry list produces an empty batch and a
        // history row with no entries.
        try (PreparedStatement ps = connection.prepareStatement(entrySql)) {
            for (ElectionRecord.Entry entry : record.getEntries()) {
                ps.setInt(1, historyId);
                ps.setString(2, entry.getPlayerName());
                ps.setString(3, entry.getPartyName());
                ps.setInt(4, entry.getVotes());
                ps.setDouble(5, entry.getPercentage());
                ps.setInt(6, entry.getRank());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        return historyId;
    }

    /**
     * Newest election date first. SQLite treats a negative LIMIT as no limit, so a negative limit
     * returns every record.
     */
    public synchronized List<ElectionRecord> getHistory(int limit) throws SQLException {
        List<ElectionRecord> records = new ArrayList<>();
        String sql = "SELECT * FROM election_history ORDER BY election_date DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    records.add(mapHistory(rs));
                }
            }
        }
        // Entries are loaded only after the outer result set is closed, with one query per record.
        for (ElectionRecord record : records) {
            loadHistoryEntries(record);
        }
        return records;
    }

    /**
     * Returns null when no record has this id; otherwise the record comes with its entries.
     */
    public synchronized ElectionRecord getHistoryById(int id) throws SQLException {
        String sql = "SELECT * FROM election_history WHERE id = ?";
        ElectionRecord record = null;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    record = mapHistory(rs);
                }
            }
        }
        if (record != null) {
            loadHistoryEntries(record);
        }
        return record;
    }

    public synchronized int countHistory() throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) AS c FROM election_history")) {
            if (rs.next()) {
                return rs.getInt("c");
            }
        }
        return 0;
    }

    public synchronized void trimHistory(int maxRecords) throws SQLException {
        // Keeps the maxRecords newest rows by election_date and deletes the rest, with their
        // entries via the cascade. For example, 12 records and maxRecords 10 remove the 2 oldest.
        // Zero or a negative value returns early instead of deleting everything.
        if (maxRecords <= 0) return;
        String sql = "DELETE FROM election_history WHERE id NOT IN " +
                "(SELECT id FROM election_history ORDER BY election_date DESC LIMIT ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, maxRecords);
            ps.executeUpdate();
        }
    }

    /**
     * Flags are stored as 0 or 1, and only exactly 1 reads as true.
     */
    private ElectionRecord mapHistory(ResultSet rs) throws SQLException {
        return new ElectionRecord(
                rs.getInt("id"),
                rs.getString("election_name"),
                rs.getLong("election_date"),
                rs.getString("winner_name"),
                rs.getInt("total_votes"),
                rs.getInt("rounds"),
                rs.getInt("had_runoff") == 1,
                rs.getInt("postal_used") == 1
        );
    }

    private void loadHistoryEntries(ElectionRecord record) throws SQLException {
        // Entries come back ordered by ascending rank, lowest first.
        String sql = "SELECT * FROM election_history_entries WHERE history_id = ? ORDER BY rank ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, record.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    record.addEntry(new ElectionRecord.Entry(
                            rs.getString("player_name"),
                            rs.getString("party_name"),
                            rs.getInt("votes"),
                            rs.getDouble("percentage"),
                            rs.getInt("rank")
                    ));
                }
            }
        }
    }

    //
    // =========================================================================
    // Amterverwaltung
    // =========================================================================
    //

    public synchronized Office createOffice(String name, String icon, long termDuration, String permissionGroup)
            throws SQLException {
        // Only name, icon, term and permission group are written, so the new office starts vacant
        // through the column defaults. A name that already exists throws because of UNIQUE. The
        // office is read back so the returned object holds those defaults.
        String sql = "INSERT INTO offices (name, icon, term_duration, permission_group) VALUES (?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, icon);
            ps.setLong(3, termDuration);
            ps.setString(4, permissionGroup);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return getOfficeById(keys.getInt(1));
                }
            }
        }
        return null;
    }

    public synchronized boolean deleteOffice(int officeId) throws SQLException {
        // Elections with this office_id and government history rows naming the office are not
        // linked by foreign keys and stay unchanged.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM offices WHERE id = ?")) {
            ps.setInt(1, officeId);
            return ps.executeUpdate() > 0;
        }
    }

    public synchronized void updateOfficeField(int officeId, String column, String value) throws SQLException {
        // The column name is put into the SQL text and the value is bound. column must be an
        // existing column of offices of the matching type; the same applies to the long and int
        // variants below.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE offices SET " + column + " = ? WHERE id = ?")) {
            ps.setString(1, value);
            ps.setInt(2, officeId);
            ps.executeUpdate();
        }
    }

    public synchronized void updateOfficeLong(int officeId, String column, long value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE offices SET " + column + " = ? WHERE id = ?")) {
            ps.setLong(1, value);
            ps.setInt(2, officeId);
            ps.executeUpdate();
        }
    }

    public synchronized void updateOfficeInt(int officeId, String column, int value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE offices SET " + column + " = ? WHERE id = ?")) {
            ps.setInt(1, value);
            ps.setInt(2, officeId);
            ps.executeUpdate();
        }
    }

    /**
     * Sets holder, term start, party and swearing-in time in one statement and leaves the deputy
     * untouched. Passing a null uuid vacates the office.
     */
    public synchronized void setOfficeHolder(int officeId, UUID uuid, String name,
                                             long termStart, int partyId, long swornInAt) throws SQLException {
        String sql = "UPDATE offices SET holder_uuid = ?, holder_name = ?, term_start = ?, " +
                "party_id = ?, sworn_in_at = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // A null UUID is stored as SQL NULL, which mapOffice reads as "no holder". A null name
            // becomes an empty string because holder_name is NOT NULL.
            ps.setString(1, uuid != null ? uuid.toString() : null);
            ps.setString(2, name != null ? name : "");
            ps.setLong(3, termStart);
            ps.setInt(4, partyId);
            ps.setLong(5, swornInAt);
            ps.setInt(6, officeId);
            ps.executeUpdate();
        }
    }

    /**
     * Same null handling as setOfficeHolder: a null uuid clears the deputy and a null name is
     * stored as an empty string.
     */
    public synchronized void setOfficeDeputy(int officeId, UUID uuid, String name) throws SQLException {
        String sql = "UPDATE offices SET deputy_uuid = ?, deputy_name = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid != null ? uuid.toString() : null);
            ps.setString(2, name != null ? name : "");
            ps.setInt(3, officeId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null for an unknown id. Offices have no child rows to load.
     */
    public synchronized Office getOfficeById(int id) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM offices WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapOffice(rs);
                }
            }
        }
        return null;
    }

    /**
     * Matching ignores case; only the first matching row is returned.
     */
    public synchronized Office getOfficeByName(String name) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM offices WHERE LOWER(name) = LOWER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapOffice(rs);
                }
            }
        }
        return null;
    }

    /**
     * Offices are sorted alphabetically by name.
     */
    public synchronized List<Office> getAllOffices() throws SQLException {
        List<Office> offices = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM offices ORDER BY name ASC")) {
            while (rs.next()) {
                offices.add(mapOffice(rs));
            }
        }
        return offices;
    }

    public synchronized int countOffices() throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) AS c FROM offices")) {
            if (rs.next()) {
                return rs.getInt("c");
            }
        }
        return 0;
    }

    /**
     * Builds the office from its five base columns, then copies holder, deputy, party and time
     * fields.
     */
    private Office mapOffice(ResultSet rs) throws SQLException {
        Office office = new Office(
                rs.getInt("id"),
                rs.getString("name"),
                rs.getString("icon"),
                rs.getLong("term_duration"),
                rs.getString("permission_group")
        );
        String holderUuid = rs.getString("holder_uuid");
        // Both NULL and an empty string mean no holder, and the UUID field is left unset.
        // UUID.fromString throws on any other malformed text.
        if (holderUuid != null && !holderUuid.isEmpty()) {
            office.setHolderUuid(UUID.fromString(holderUuid));
        }
        office.setHolderName(rs.getString("holder_name"));
        office.setTermStart(rs.getLong("term_start"));
        office.setPartyId(rs.getInt("party_id"));
        String deputyUuid = rs.getString("deputy_uuid");
        if (deputyUuid != null && !deputyUuid.isEmpty()) {
            office.setDeputyUuid(UUID.fromString(deputyUuid));
        }
        office.setDeputyName(rs.getString("deputy_name"));
        office.setSwornInAt(rs.getLong("sworn_in_at"));
        return office;
    }

    //
    // =========================================================================
    // Regierungshistorie
    // =========================================================================
    //

    public synchronized void saveGovernmentRecord(GovernmentRecord record) throws SQLException {
        // The end reason is stored by enum constant name. mapGovernmentRecord maps names it no
        // longer knows to TERM_ENDED.
        String sql = "INSERT INTO government_history (office_name, holder_name, deputy_name, party_name, " +
                "term_start, term_end, end_reason, reason_text) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, record.getOfficeName());
            ps.setString(2, record.getHolderName());
            ps.setString(3, record.getDeputyName());
            ps.setString(4, record.getPartyName());
            ps.setLong(5, record.getTermStart());
            ps.setLong(6, record.getTermEnd());
            ps.setString(7, record.getEndReason().name());
            ps.setString(8, record.getReasonText());
            ps.executeUpdate();
        }
    }

    /**
     * Most recently ended terms first, at most limit rows; a negative limit means no limit in
     * SQLite.
     */
    public synchronized List<GovernmentRecord> getGovernmentHistory(int limit) throws SQLException {
        List<GovernmentRecord> records = new ArrayList<>();
        String sql = "SELECT * FROM government_history ORDER BY term_end DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    records.add(mapGovernmentRecord(rs));
                }
            }
        }
        return records;
    }

    /**
     * office_name is compared exactly, which is case-sensitive for text in SQLite's default
     * collation, unlike the LOWER lookups used elsewhere here.
     */
    public synchronized List<GovernmentRecord> getGovernmentHistoryForOffice(String officeName, int limit) throws SQLException {
        List<GovernmentRecord> records = new ArrayList<>();
        String sql = "SELECT * FROM government_history WHERE office_name = ? ORDER BY term_end DESC LIMIT ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, officeName);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    records.add(mapGovernmentRecord(rs));
                }
            }
        }
        return records;
    }

    /**
     * A reason name that is no longer a constant falls back to TERM_ENDED so old rows stay
     * readable.
     */
    private GovernmentRecord mapGovernmentRecord(ResultSet rs) throws SQLException {
        GovernmentRecord.EndReason reason;
        try {
            reason = GovernmentRecord.EndReason.valueOf(rs.getString("end_reason"));
        } catch (IllegalArgumentException e) {
            reason = GovernmentRecord.EndReason.TERM_ENDED;
        }
        return new GovernmentRecord(
                rs.getInt("id"),
                rs.getString("office_name"),
                rs.getString("holder_name"),
                rs.getString("deputy_name"),
                rs.getString("party_name"),
                rs.getLong("term_start"),
                rs.getLong("term_end"),
                reason,
                rs.getString("reason_text")
        );
    }
}
