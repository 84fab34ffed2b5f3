package de.belrevel.plugin.manager;

import de.belrevel.plugin.BelreVelPlugin;
import de.belrevel.plugin.data.DatabaseManager;
import de.belrevel.plugin.model.Candidate;
import de.belrevel.plugin.model.Election;
import de.belrevel.plugin.model.ElectionRecord;
import de.belrevel.plugin.model.ElectionStatus;
import de.belrevel.plugin.model.GovernmentRecord;
import de.belrevel.plugin.model.Office;
import de.belrevel.plugin.model.Party;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Verwaltet das Lebenszyklus-Management von Elections (erstellen, starten,
 * beenden, Stimmenabgabe) über die Datenbank.
 * 
 */
public class ElectionManager {

    private final BelreVelPlugin plugin;
    private final DatabaseManager db;

    /**
     * The database manager is read once here, so it must already exist on the plugin when this
     * manager is built.
     */
    public ElectionManager(final BelreVelPlugin plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    // ── Election CRUD ────────────────────────────────────────────────

    /**
     * Erstellt eine neue Wahl und gibt diese zurück.
     * 
     * @param name     Wahlname
     * @param start    Startzeit (Millis)
     * @param end      Endzeit (Millis)
     * @return         Erzeugte Wahl oder null bei Fehler
     */
    public Election createElection(final String name, final long start, final long end) {
        try {
            // Returns null both for a taken name and for a database error, so callers cannot tell
            // the two cases apart.
            if (db.getElectionByName(name) != null) return null;
            return db.createElection(name, start, end);
        } catch (final SQLException e) {
            log(e);
            return null;
        }
    }

    /**
     * Löscht eine Wahl.
     * 
     * @param election Wahl
     * @return         true bei Erfolg, false bei Fehler
     */
    public boolean deleteElection(final Election election) {
        try {
            return db.deleteElection(election.getId());
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Lädt eine Wahl anhand ihres Namens.
     * 
     * @param name Wahlname
     * @return     Wahl oder null wenn nicht gefunden
     */
    public Election getElection(final String name) {
        try {
            return db.getElectionByName(name);
        } catch (final SQLException e) {
            log(e);
            return null;
        }
    }

    /**
     * Liefert alle Wahlen.
     * 
     * @return Liste aller Wahlen
     */
    public List<Election> getAllElections() {
        try {
            return db.getAllElections();
        } catch (final SQLException e) {
            log(e);
            // On failure this returns an empty immutable list, which looks the same as having no
            // elections.
            return List.of();
        }
    }

    /**
     * Liefert alle Wahlen mit einem bestimmten Status.
     * 
     * @param status Wahlstatus
     * @return       Liste der Wahlen
     */
    public List<Election> getElectionsByStatus(final ElectionStatus status) {
        try {
            return db.getElectionsByStatus(status);
        } catch (final SQLException e) {
            log(e);
            return List.of();
        }
    }

    // ── Status-Management ────────────────────────────────────────────

    /**
     * Startet eine Wahl (Status -> ACTIVE).
     * 
     * @param election Wahl
     * @return         true bei Erfolg
     */
    public boolean startElection(final Election election) {
        // The row is written first. The in-memory status changes only if that write succeeded.
        // Every setter below follows this order.
        try {
            db.updateElectionStatus(election.getId(), ElectionStatus.ACTIVE);
            election.setStatus(ElectionStatus.ACTIVE);
            return true;
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Öffnet den Wahlkampf (Status -> CAMPAIGN).
     * 
     * @param election Wahl
     * @return         true bei Erfolg
     */
    public boolean startCampaign(final Election election) {
        try {
            db.updateElectionStatus(election.getId(), ElectionStatus.CAMPAIGN);
            election.setStatus(ElectionStatus.CAMPAIGN);
            return true;
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Setzt den Start des Wahlkampfs (CAMPAIGN).
     * 
     * @param election       Wahl
     * @param campaignStart  Start in Millis
     */
    public void setCampaignStart(final Election election, final long campaignStart) {
        // Failures are only logged. The caller gets no result, and the object keeps its old start
        // time.
        try {
            db.updateCampaignStart(election.getId(), campaignStart);
            election.setCampaignStartTime(campaignStart);
        } catch (final SQLException e) {
            log(e);
        }
    }

    /**
     * Beendet eine Wahl (Status -> ENDED).
     * 
     * @param election Wahl
     * @return         true bei Erfolg
     */
    public boolean endElection(final Election election) {
        try {
            db.updateElectionStatus(election.getId(), ElectionStatus.ENDED);
            election.setStatus(ElectionStatus.ENDED);
            return true;
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    // ── Kandidaten und Stimmabgabe ───────────────────────────────────

    /**
     * Registriert einen Spieler als Kandidat.
     * 
     * @param election Wahl
     * @param playerUuid UUID des Kandidaten
     * @param playerName Name des Kandidaten
     * @return         Candidate-Objekt oder null wenn der Spieler schon registriert ist
     */
    public Candidate addCandidate(final Election election, final UUID playerUuid,
            final String playerName) {
        try {
            // Returns null for an already registered player as well as for a database error.
            if (db.isCandidateRegistered(election.getId(), playerUuid)) return null;
            final Candidate candidate = db.addCandidate(election.getId(), playerUuid, playerName);
            // The candidate is added to the in-memory list only when the database returned one.
            if (candidate != null) election.addCandidate(candidate);
            return candidate;
        } catch (final SQLException e) {
            log(e);
            return null;
        }
    }

    /**
     * Entfernt einen Kandidaten aus der Wahl.
     * 
     * @param election Wahl
     * @param playerUuid UUID des Kandidaten
     * @return         true wenn entfernt wurde
     */
    public boolean removeCandidate(final Election election, final UUID playerUuid) {
        try {
            final boolean removed = db.removeCandidate(election.getId(), playerUuid);
            // The in-memory list is pruned only when the database reports a removal. Every entry
            // with that UUID is removed.
            if (removed) election.getCandidates().removeIf(c -> c.getPlayerUuid().equals(playerUuid));
            return removed;
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Kernlogik: Spieler stimmt für einen Kandidaten ab.
     *
     * @param election  Wahl
     * @param voterUuid Wähler-UUID
     * @param candidate Ziel-Kandidat
     * @return          1 = Erfolg, 0 = Stimme nicht angenommen, -1 = DB-Fehler
     */
    public int castVote(final Election election, final UUID voterUuid,
            final Candidate candidate) {
        try {
            // The in-memory vote count rises only after the database accepted the vote, so a
            // rejected vote returns 0 without touching it.
            final boolean success = db.castVote(election.getId(), voterUuid, candidate.getId());
            if (!success) return 0;
            candidate.incrementVotes();
            return 1;
        } catch (final SQLException e) {
            log(e);
            return -1;
        }
    }

    /**
     * Prüft ob ein Spieler bereits abgestimmt hat.
     * 
     * @param election Wahl
     * @param voterUuid Wähler
     * @return         true wenn bereits abgestimmt
     */
    public boolean hasVoted(final Election election, final UUID voterUuid) {
        try {
            // A database error reads as "not voted".
            return db.hasVoted(election.getId(), voterUuid);
        } catch (final SQLException e) {
            log(e);
            return false;
        }
    }

    /**
     * Zählt die Gesamtanzahl der Stimmen (DB-genau).
     * 
     * @param election Wahl
     * @return         Anzahl der DB-Eintragungen
     */
    public int getTurnout(final Election election) {
        try {
            // Returns 0 on error, which looks the same as having no votes.
            return db.countVotes(election.getId());
        } catch (final SQLException e) {
            log(e);
            return 0;
        }
    }

    /**
     * Setzt/Aktualisiert die Partei eines Kandidaten persistent.
     *
     * @param candidate Kandidat
     * @param partyId   Parteien-ID
     */
    public void setCandidateParty(final Candidate candidate, final int partyId) {
        try {
            db.updateCandidateParty(candidate.getId(), partyId);
            candidate.setPartyId(partyId);
        } catch (final SQLException e) {
            log(e);
        }
    }

    /** Setzt das Amt eines Kandidaten. */
    public void setCandidateOffice(final Candidate candidate, final String office) {
        try {
            // The column name is passed as a literal. Each of these field setters updates the
            // object only after the write succeeds.
            db.updateCandidateField(candidate.getId(), "office", office);
            candidate.setOffice(office);
        } catch (final SQLException e) {
            log(e);
        }
    }

    /** Setzt den Programm-Titel eines Kandidaten. */
    public void setCandidateProgramTitle(final Candidate candidate, final String title) {
        try {
            db.updateCandidateField(candidate.getId(), "program_title", title);
            candidate.setProgramTitle(title);
        } catch (final SQLException e) {
            log(e);
        }
    }

    /** Setzt den Programm-Slogan eines Kandidaten. */
    public void setCandidateProgramSlogan(final Candidate candidate, final String slogan) {
        try {
            db.updateCandidateField(candidate.getId(), "program_slogan", slogan);
            candidate.setProgramSlogan(slogan);
        } catch (final SQLException e) {
            log(e);
        }
    }

    /** Setzt den Programm-Text eines Kandidaten. */
    public void setCandidateProgramText(final Candidate candidate, final String text) {
        try {
            db.updateCandidateField(candidate.getId(), "program_text", text);
            candidate.setProgramText(text);
        } catch (final SQLException e) {
            log(e);
        }
    }

    // ── Briefwahl / Mehrrunden ──────────────────────────────────────

    public void setPostalEnabled(final Election e, final boolean value) {
        // Each setter writes its column and then mirrors the value on the object. On SQLException
        // the object keeps its old value and the caller is not told.
        try { db.updateElectionBool(e.getId(), "postal_enabled", value); e.setPostalEnabled(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setPostalStart(final Election e, final long value) {
        try { db.updateElectionLong(e.getId(), "postal_start", value); e.setPostalStart(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setPostalEnd(final Election e, final long value) {
        try { db.updateElectionLong(e.getId(), "postal_end", value); e.setPostalEnd(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setPostalChangeable(final Election e, final boolean value) {
        try { db.updateElectionBool(e.getId(), "postal_changeable", value); e.setPostalChangeable(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setMultiRoundEnabled(final Election e, final boolean value) {
        try { db.updateElectionBool(e.getId(), "multi_round_enabled", value); e.setMultiRoundEnabled(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setMaxRounds(final Election e, final int value) {
        try { db.updateElectionInt(e.getId(), "max_rounds", value); e.setMaxRounds(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setOfficeId(final Election e, final int value) {
        try { db.updateElectionInt(e.getId(), "office_id", value); e.setOfficeId(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setRequiredMajority(final Election e, final double value) {
        try { db.updateElectionDouble(e.getId(), "required_majority", value); e.setRequiredMajority(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setKeepCandidates(final Election e, final boolean value) {
        // The column is keep_candidates, while the object setter is named
        // setKeepCandidatesBetweenRounds.
        try { db.updateElectionBool(e.getId(), "keep_candidates", value); e.setKeepCandidatesBetweenRounds(value); }
        catch (final SQLException ex) { log(ex); }
    }

    public void setRunoffEnabled(final Election e, final boolean value) {
        try { db.updateElectionBool(e.getId(), "runoff_enabled", value); e.setRunoffEnabled(value); }
        catch (final SQLException ex) { log(ex); }
    }

    /**
     * Briefwahl-Stimme abgeben oder ändern.
     * @return 1 = abgegeben oder geändert, 0 = schon gewählt & gesperrt bzw. nicht angenommen, -1 = Fehler
     */
    public int castPostalVote(final Election election, final UUID voterUuid,
            final Candidate candidate) {
        try {
            // An existing vote is replaced only if the election allows postal changes. Unlike
            // castVote, no candidate count is incremented here; syncVoteCounts reconciles the
            // counts later.
            final boolean alreadyVoted = db.hasVoted(election.getId(), voterUuid);
            if (alreadyVoted) {
                if (!election.isPostalChangeable()) return 0;
                final boolean ok = db.changePostalVote(election.getId(), voterUuid, candidate.getId());
                return ok ? 1 : 0;
            } else {
                final boolean ok = db.castPostalVote(election.getId(), voterUuid, candidate.getId());
                return ok ? 1 : 0;
            }
        } catch (final SQLException e) {
            log(e);
            return -1;
        }
    }

    /** Zählt Briefwahl-Stimmen. */
    public int countPostalVotes(final Election election) {
        try {
            return db.countPostalVotes(election.getId());
        } catch (final SQLException e) {
            log(e);
            return 0;
        }
    }

    /**
     * Gleicht die Stimmenzahlen der Kandidaten in der DB ab.
     *
     * @param election Wahl
     */
    public void syncVoteCounts(final Election election) {
        try {
            db.syncCandidateVoteCounts(election.getId());
        } catch (final SQLException e) {
            log(e);
        }
    }

    /**
     * Prüft ob eine neue Runde/Stichwahl nötig ist und startet sie,
     * andernfalls wird die Wahl abgeschlossen.
     *
     * @param election Wahl (geladen mit Candidates)
     * @param nextRoundDurationMillis Dauer einer neuen Runde
     * @return true wenn eine neue Runde gestartet wurde
     */
    public boolean processRoundEnd(final Election election, final long nextRoundDurationMillis) {
        // Counts are synced and the election is reloaded by name, so the decisions below use
        // database totals. The object passed in is not updated.
        syncVoteCounts(election);
        final Election fresh = getElection(election.getName());
        // If the reload finds nothing or fails, nothing is finalized and false is returned.
        if (fresh == null) return false;

        final boolean majority = fresh.hasReachedMajority();
        final boolean multiRound = fresh.isMultiRoundEnabled();
        final boolean runoff = fresh.isRunoffEnabled();
        final int current = fresh.getCurrentRound();
        final int max = fresh.getMaxRounds();
        // Another round is possible while multi-round is below its maximum, or once when runoff is
        // on and this is not already the runoff. Example: multi-round on, max 3, current 3, runoff
        // off, gives false.
        final boolean canAnotherRound = (multiRound && current < max) || (runoff && !fresh.isRunoff());

        // With zero or one candidate left, the election is finalized. This also keeps the subList
        // below from being empty.
        if (majority || !canAnotherRound || fresh.getCandidates().size() <= 1) {
            finalizeElection(fresh);
            return false;
        }

        try {
            // A runoff starts when multi-round is off, or when the next round would reach the
            // maximum. Example: max 3, current 2, so round 3 is the runoff.
            final boolean startRunoff = runoff
                    && (!multiRound || (current + 1) >= max);
            if (startRunoff) {
                // Only the top two stay, and the election is flagged as a runoff. From then on,
                // another round depends on multi-round alone.
                final List<Candidate> topTwo = fresh.getTopTwo();
                final List<Integer> keepIds = new ArrayList<>();
                for (final Candidate c : topTwo) keepIds.add(c.getId());
                db.keepOnlyCandidates(fresh.getId(), keepIds);
                db.updateElectionBool(fresh.getId(), "is_runoff", true);
            } else if (!fresh.isKeepCandidatesBetweenRounds()) {
                // Without keep-candidates, the last-ranked candidate is dropped. Example: 4
                // ranked, first 3 kept. With keep-candidates on, everyone stays.
                final List<Candidate> ranked = fresh.getRanked();
                final List<Integer> keepIds = new ArrayList<>();
                for (final Candidate c : ranked.subList(0, ranked.size() - 1)) keepIds.add(c.getId());
                db.keepOnlyCandidates(fresh.getId(), keepIds);
            }

            // Votes are reset and the round counter advanced. The new voting window runs from now
            // for nextRoundDurationMillis, and then the status returns to ACTIVE.
            db.resetVotesForNewRound(fresh.getId());
            final int nextRound = current + 1;
            db.updateElectionInt(fresh.getId(), "current_round", nextRound);
            final long now = System.currentTimeMillis();
            db.updateElectionLong(fresh.getId(), "start_time", now);
            db.updateElectionLong(fresh.getId(), "end_time", now + nextRoundDurationMillis);
            db.updateElectionStatus(fresh.getId(), ElectionStatus.ACTIVE);
            return true;
        } catch (final SQLException e) {
            // A failure here finalizes the election instead of starting the round.
            log(e);
            finalizeElection(fresh);
            return false;
        }
    }

    /**
     * Beendet eine Wahl, speichert das Ergebnis in der Historie und
     * trägt den Gewinner optional in ein Regierungsamt ein.
     *
     * @param election Wahl
     */
    public void finalizeElection(final Election election) {
        try {
            // If the status write fails, history and appointment are skipped. A history failure is
            // caught inside saveToHistory, so the appointment still runs.
            db.updateElectionStatus(election.getId(), ElectionStatus.ENDED);
            election.setStatus(ElectionStatus.ENDED);
            saveToHistory(election);
            appointWinnerToOffice(election);
        } catch (final SQLException e) {
            log(e);
        }
    }

    private void appointWinnerToOffice(final Election election) {
        // Each guard returns silently. Both config switches default to true.
        if (!election.hasOffice()) return;
        if (!plugin.getConfig().getBoolean("government.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("government.auto-appoint", true)) return;
        final Candidate winner = election.getWinner();
        // A winner is not appointed when there are zero total votes.
        if (winner == null || election.getTotalVotes() == 0) return;
        final Office office = plugin.getGovernmentManager().getOffice(election.getOfficeId());
        if (office == null) return;
        // -1 is passed when the winner has no party.
        final int partyId = winner.hasParty() ? winner.getPartyId() : -1;
        plugin.getGovernmentManager().appoint(office, winner.getPlayerUuid(),
                winner.getPlayerName(), partyId, GovernmentRecord.EndReason.REPLACED);
    }

    private void saveToHistory(final Election election) {
        try {
            final Candidate winner = election.getWinner();
            // The winner name is empty when there is no winner or no votes. That empty name also
            // stops win credit below.
            final String winnerName = winner != null && election.getTotalVotes() > 0
                    ? winner.getPlayerName() : "";
            final boolean postalUsed = election.isPostalEnabled();
            final ElectionRecord record = new ElectionRecord(-1, election.getName(),
                    System.currentTimeMillis(), winnerName, election.getTotalVotes(),
                    election.getCurrentRound(), election.isRunoff(), postalUsed);

            // Ranks count from 1 in the order getRanked returns.
            int rank = 1;
            for (final Candidate c : election.getRanked()) {
                String partyName = "";
                if (c.hasParty()) {
                    final Party party = plugin.getPartyManager().getPartyById(c.getPartyId());
                    if (party != null) {
                        partyName = party.getName();
                        // Only the first-ranked entry gets a win, and only when a winner name
                        // exists. Every candidate with a found party adds one candidacy.
                        final int won = rank == 1 && !winnerName.isEmpty() ? 1 : 0;
                        db.updatePartyStats(party.getId(), party.getWonElections() + won, party.getCandidacies() + 1);
                    }
                }
                record.addEntry(new ElectionRecord.Entry(c.getPlayerName(), partyName,
                        c.getVotes(), election.getPercentage(c), rank));
                rank++;
            }
            db.saveHistory(record);

            // Historie kürzen und ggf. automatisch exportieren
            final int maxRecords = plugin.getConfig().getInt("elections-advanced.max-history", 100);
            // A value of 0 or below skips trimming entirely.
            if (maxRecords > 0) db.trimHistory(maxRecords);
            // Export runs only after the record is saved. Its failures are logged by the export
            // manager, not thrown.
            if (plugin.getConfig().getBoolean("elections-advanced.auto-export", false)) {
                plugin.getExportManager().exportRecord(record);
            }
        } catch (final SQLException e) {
            log(e);
        }
    }

    /**
     * Liefert die letzte Historie.
     * @param limit Anzahl
     */
    public List<ElectionRecord> getHistory(final int limit) {
        try {
            return db.getHistory(limit);
        } catch (final SQLException e) {
            log(e);
            return List.of();
        }
    }

    /**
     * Lädt einen Historien-Eintrag.
     */
    public ElectionRecord getHistoryById(final int id) {
        try {
            return db.getHistoryById(id);
        } catch (final SQLException e) {
            log(e);
            return null;
        }
    }

    private void log(final SQLException e) {
        plugin.getLogger().log(Level.SEVERE, "Datenbankfehler im ElectionManager", e);
    }
}
