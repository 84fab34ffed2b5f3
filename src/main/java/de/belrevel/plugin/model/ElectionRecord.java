/*
 * Stores the summarized outcome of a finished election together with a per-candidate result table.
 * Header fields are fixed at construction, while the table grows through addEntry. getEntries
 * returns the same live list, so callers can read or change it directly.
 */
package de.belrevel.plugin.model;

import java.util.ArrayList;
import java.util.List;

public class ElectionRecord {

    /**
     * One result row; votes, percentage and rank are stored as passed in, not computed from the
     * totals here, so the caller must keep them consistent with totalVotes.
     */
    public static class Entry {
        private final String playerName;
        private final String partyName;
        private final int votes;
        private final double percentage;
        private final int rank;

        public Entry(String playerName, String partyName, int votes, double percentage, int rank) {
            this.playerName = playerName;
            // A missing party becomes "", so independent candidates can be shown without null
            // checks.
            this.partyName = partyName != null ? partyName : "";
            this.votes = votes;
            this.percentage = percentage;
            this.rank = rank;
        }

        public String getPlayerName() { return playerName; }
        public String getPartyName() { return partyName; }
        public int getVotes() { return votes; }
        public double getPercentage() { return percentage; }
        public int getRank() { return rank; }
    }

    private final int id;
    private final String electionName;
    private final long electionDate;
    private final String winnerName;
    private final int totalVotes;
    private final int rounds;
    private final boolean hadRunoff;
    private final boolean postalUsed;
    private final List<Entry> entries = new ArrayList<>();

    public ElectionRecord(int id, String electionName, long electionDate, String winnerName,
                          int totalVotes, int rounds, boolean hadRunoff, boolean postalUsed) {
        this.id = id;
        this.electionName = electionName;
        this.electionDate = electionDate;
        // A null winner becomes "", e.g. for a record that names no winner.
        this.winnerName = winnerName != null ? winnerName : "";
        this.totalVotes = totalVotes;
        this.rounds = rounds;
        this.hadRunoff = hadRunoff;
        this.postalUsed = postalUsed;
    }

    public int getId() { return id; }
    public String getElectionName() { return electionName; }
    public long getElectionDate() { return electionDate; }
    public String getWinnerName() { return winnerName; }
    public int getTotalVotes() { return totalVotes; }
    public int getRounds() { return rounds; }
    public boolean hadRunoff() { return hadRunoff; }
    public boolean isPostalUsed() { return postalUsed; }
    public List<Entry> getEntries() { return entries; }
    /**
     * Appends in call order; nothing sorts by rank or rejects duplicate rows.
     */
    public void addEntry(Entry e) { entries.add(e); }
}
