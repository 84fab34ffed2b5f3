/*
 * Holds one election: a fixed id, name and voting window, a mutable status and campaign start,
 * settings for postal voting and for multiple rounds or runoffs, a linked office id, and a live
 * candidate list. The result helpers (total, ranking, winner, top two, percentage, majority) are
 * all computed on each call from the candidates' current vote counts. The constructor sets the
 * defaults: one round, current round 1, a majority of 0.5, candidates kept between rounds, and no
 * office (-1).
 */
package de.belrevel.plugin.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Election {

    private final int id;
    private final String name;
    private final long startTime;
    private final long endTime;
    private ElectionStatus status;
    /** Start des Wahlkampfs (Millis); 0 wenn nicht gesetzt. */
    private long campaignStartTime;

    // Briefwahl
    private boolean postalEnabled;
    /**
     * Compared with System.currentTimeMillis in isPostalOpen, so these are epoch milliseconds; a
     * value of 0 or below counts as unset and keeps postal voting closed.
     */
    private long postalStart;
    private long postalEnd;
    private boolean postalChangeable;

    // Mehrere Runden / Stichwahl
    private boolean multiRoundEnabled;
    private int maxRounds;
    /**
     * Starts at 1, so rounds count from one; setCurrentRound stores any value exactly as given.
     */
    private int currentRound;
    /** Benoetigter Stimmenanteil als Bruchteil (0.5 = 50 %). */
    private double requiredMajority;
    private boolean keepCandidatesBetweenRounds;
    private boolean runoffEnabled;
    private boolean runoff;

    /** Verknuepftes Regierungsamt; -1 wenn keines. */
    private int officeId;

    /**
     * Final and returned directly by getCandidates, so callers change this list in place and every
     * helper below sees those changes.
     */
    private final List<Candidate> candidates = new ArrayList<>();

    public Election(int id, String name, long startTime, long endTime, ElectionStatus status) {
        // Delegates with campaign start 0, which the field documents as "not set".
        this(id, name, startTime, endTime, status, 0);
    }

    public Election(int id, String name, long startTime, long endTime, ElectionStatus status,
                    long campaignStartTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.campaignStartTime = campaignStartTime;
        this.maxRounds = 1;
        this.currentRound = 1;
        this.requiredMajority = 0.5;
        this.keepCandidatesBetweenRounds = true;
        // hasOffice tests officeId > 0, so both this -1 default and 0 count as "no office".
        this.officeId = -1;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public ElectionStatus getStatus() { return status; }
    public void setStatus(ElectionStatus status) { this.status = status; }
    public long getCampaignStartTime() { return campaignStartTime; }
    public void setCampaignStartTime(long campaignStartTime) { this.campaignStartTime = campaignStartTime; }

    public boolean isPostalEnabled() { return postalEnabled; }
    public void setPostalEnabled(boolean postalEnabled) { this.postalEnabled = postalEnabled; }
    public long getPostalStart() { return postalStart; }
    public void setPostalStart(long postalStart) { this.postalStart = postalStart; }
    public long getPostalEnd() { return postalEnd; }
    public void setPostalEnd(long postalEnd) { this.postalEnd = postalEnd; }
    public boolean isPostalChangeable() { return postalChangeable; }
    public void setPostalChangeable(boolean postalChangeable) { this.postalChangeable = postalChangeable; }

    public boolean isMultiRoundEnabled() { return multiRoundEnabled; }
    public void setMultiRoundEnabled(boolean multiRoundEnabled) { this.multiRoundEnabled = multiRoundEnabled; }
    public int getMaxRounds() { return maxRounds; }
    public void setMaxRounds(int maxRounds) { this.maxRounds = maxRounds; }
    public int getCurrentRound() { return currentRound; }
    public void setCurrentRound(int currentRound) { this.currentRound = currentRound; }
    public double getRequiredMajority() { return requiredMajority; }
    public void setRequiredMajority(double requiredMajority) { this.requiredMajority = requiredMajority; }
    public boolean isKeepCandidatesBetweenRounds() { return keepCandidatesBetweenRounds; }
    public void setKeepCandidatesBetweenRounds(boolean keep) { this.keepCandidatesBetweenRounds = keep; }
    public boolean isRunoffEnabled() { return runoffEnabled; }
    public void setRunoffEnabled(boolean runoffEnabled) { this.runoffEnabled = runoffEnabled; }
    public boolean isRunoff() { return runoff; }
    public void setRunoff(boolean runoff) { this.runoff = runoff; }

    public int getOfficeId() { return officeId; }
    public void setOfficeId(int officeId) { this.officeId = officeId; }
    public boolean hasOffice() { return officeId > 0; }

    /** Live-Liste der Kandidaten (veraenderbar). */
    public List<Candidate> getCandidates() { return candidates; }

    public void addCandidate(Candidate candidate) { candidates.add(candidate); }

    public int getTotalVotes() {
        int total = 0;
        // Sums the current votes, for example 3 + 7 + 3 = 13.
        for (Candidate c : candidates) total += c.getVotes();
        return total;
    }

    /** Kopie der Kandidaten, nach Stimmen absteigend sortiert. */
    public List<Candidate> getRanked() {
        // Sorting a copy leaves the live list in insertion order. List.sort is stable, so
        // candidates with equal votes keep their insertion order; for example, A=3, B=7, C=3 ranks
        // as B, A, C.
        List<Candidate> ranked = new ArrayList<>(candidates);
        ranked.sort(Comparator.comparingInt(Candidate::getVotes).reversed());
        return ranked;
    }

    /** Kandidat mit den meisten Stimmen oder null ohne Kandidaten. */
    public Candidate getWinner() {
        List<Candidate> ranked = getRanked();
        // With a tie at the top, the candidate added first wins, because the sort is stable; for
        // example, A=5, B=5 returns A.
        return ranked.isEmpty() ? null : ranked.get(0);
    }

    /** Die (hoechstens) zwei stimmstaerksten Kandidaten. */
    public List<Candidate> getTopTwo() {
        List<Candidate> ranked = getRanked();
        // Math.min keeps subList in range for zero or one candidate. The sub-list view is copied,
        // so the result does not depend on the temporary ranked list.
        return new ArrayList<>(ranked.subList(0, Math.min(2, ranked.size())));
    }

    /** Stimmenanteil in Prozent (0-100); 0 wenn noch niemand gewaehlt hat. */
    public double getPercentage(Candidate candidate) {
        int total = getTotalVotes();
        // For example, 3 of 8 votes gives 37.5. The zero check returns 0 instead of the NaN that 0
        // * 100.0 / 0 would produce.
        return total == 0 ? 0 : candidate.getVotes() * 100.0 / total;
    }

    /** true wenn der Erstplatzierte mindestens die benoetigte Mehrheit erreicht hat. */
    public boolean hasReachedMajority() {
        int total = getTotalVotes();
        Candidate winner = getWinner();
        // Compares a fraction with a fraction, not with a percentage. Reaching the threshold
        // exactly counts: 5 of 10 votes against 0.5 gives 0.5 >= 0.5, which is true. With no votes
        // cast the result is always false.
        return total > 0 && winner != null && (double) winner.getVotes() / total >= requiredMajority;
    }

    /** true wenn die Briefwahl aktiviert und der aktuelle Zeitpunkt im Briefwahl-Zeitraum liegt. */
    public boolean isPostalOpen() {
        if (!postalEnabled || postalStart <= 0 || postalEnd <= 0) return false;
        long now = System.currentTimeMillis();
        // The window includes postalStart and excludes postalEnd: at exactly postalEnd, postal
        // voting is already closed.
        return now >= postalStart && now < postalEnd;
    }
}
