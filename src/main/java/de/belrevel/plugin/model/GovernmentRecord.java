/*
 * Immutable snapshot of one term in an office: holder, deputy, party, start and end times and why
 * the term ended, with null names and reason text stored as "".
 */
package de.belrevel.plugin.model;

public class GovernmentRecord {

    public enum EndReason { TERM_ENDED, RESIGNED, IMPEACHED, REPLACED, ONGOING }

    private final int id;
    private final String officeName;
    private final String holderName;
    private final String deputyName;
    private final String partyName;
    private final long termStart;
    private final long termEnd;
    private final EndReason endReason;
    private final String reasonText;

    public GovernmentRecord(int id, String officeName, String holderName, String deputyName,
                            String partyName, long termStart, long termEnd,
                            EndReason endReason, String reasonText) {
        this.id = id;
        this.officeName = officeName;
        this.holderName = holderName != null ? holderName : "";
        this.deputyName = deputyName != null ? deputyName : "";
        this.partyName = partyName != null ? partyName : "";
        this.termStart = termStart;
        this.termEnd = termEnd;
        this.endReason = endReason;
        this.reasonText = reasonText != null ? reasonText : "";
    }

    public int getId() { return id; }
    public String getOfficeName() { return officeName; }
    public String getHolderName() { return holderName; }
    public String getDeputyName() { return deputyName; }
    public String getPartyName() { return partyName; }
    public long getTermStart() { return termStart; }
    public long getTermEnd() { return termEnd; }
    public EndReason getEndReason() { return endReason; }
    public String getReasonText() { return reasonText; }
    /**
     * Returns 0 unless both times are positive, e.g. an ongoing term with termEnd 0, and an end
     * before the start also clamps to 0. Example: start 1000, end 4000 gives 3000.
     */
    public long getDurationMillis() {
        return (termEnd > 0 && termStart > 0) ? Math.max(0, termEnd - termStart) : 0;
    }
}
