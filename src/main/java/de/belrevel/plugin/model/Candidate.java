/*
 * Holds one player's candidacy in one election: fixed identity fields, a mutable vote count, and
 * editable party, office and program text. The short constructor delegates to the full one with
 * partyId -1 and empty strings. Both the constructor and every text setter turn null into "", so
 * the text getters never return null.
 */
package de.belrevel.plugin.model;

import java.util.UUID;

public class Candidate {

    private final int id;
    private final int electionId;
    private final UUID playerUuid;
    private final String playerName;
    private int votes;
    /** Party affiliation; -1 when none. */
    private int partyId;
    private String office;
    private String programTitle;
    private String programSlogan;
    private String programText;

    /**
     * For candidates known only by name and votes; party, office and program start unset.
     */
    public Candidate(int id, int electionId, UUID playerUuid, String playerName, int votes) {
        this(id, electionId, playerUuid, playerName, votes, -1, "", "", "", "");
    }

    public Candidate(int id, int electionId, UUID playerUuid, String playerName, int votes,
                     int partyId, String office, String programTitle, String programSlogan, String programText) {
        this.id = id;
        this.electionId = electionId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.votes = votes;
        this.partyId = partyId;
        this.office = office != null ? office : "";
        this.programTitle = programTitle != null ? programTitle : "";
        this.programSlogan = programSlogan != null ? programSlogan : "";
        this.programText = programText != null ? programText : "";
    }

    public int getId() { return id; }
    public int getElectionId() { return electionId; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public int getVotes() { return votes; }
    public void setVotes(int votes) { this.votes = votes; }
    /**
     * Adds one to the stored count in memory; nothing here guards against int overflow or saves
     * the change.
     */
    public void incrementVotes() { this.votes++; }

    public int getPartyId() { return partyId; }
    public void setPartyId(int partyId) { this.partyId = partyId; }
    /**
     * Any id of 0 or less counts as no party, so both the -1 default and 0 give false.
     */
    public boolean hasParty() { return partyId > 0; }

    public String getOffice() { return office; }
    public void setOffice(String office) { this.office = office != null ? office : ""; }

    public String getProgramTitle() { return programTitle; }
    public void setProgramTitle(String programTitle) { this.programTitle = programTitle != null ? programTitle : ""; }
    public String getProgramSlogan() { return programSlogan; }
    public void setProgramSlogan(String programSlogan) { this.programSlogan = programSlogan != null ? programSlogan : ""; }
    public String getProgramText() { return programText; }
    public void setProgramText(String programText) { this.programText = programText != null ? programText : ""; }
}
