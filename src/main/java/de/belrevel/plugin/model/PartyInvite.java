/*
 * Holds one party invitation and cannot be changed after construction: its id, the target party's
 * id, the invited player's UUID and name, the inviter's UUID, and the creation and expiry times.
 * isExpired compares expiresAt with System.currentTimeMillis.
 */
package de.belrevel.plugin.model;

import java.util.UUID;

public class PartyInvite {

    private final int id;
    private final int partyId;
    private final UUID invitedUuid;
    private final String invitedName;
    private final UUID inviterUuid;
    private final long createdAt;
    /**
     * Epoch milliseconds, since isExpired compares it with System.currentTimeMillis; at exactly
     * this instant the invite already counts as expired.
     */
    private final long expiresAt;

    public PartyInvite(int id, int partyId, UUID invitedUuid, String invitedName,
                       UUID inviterUuid, long createdAt, long expiresAt) {
        this.id = id;
        this.partyId = partyId;
        this.invitedUuid = invitedUuid;
        this.invitedName = invitedName;
        this.inviterUuid = inviterUuid;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public int getId() { return id; }
    public int getPartyId() { return partyId; }
    public UUID getInvitedUuid() { return invitedUuid; }
    public String getInvitedName() { return invitedName; }
    public UUID getInviterUuid() { return inviterUuid; }
    public long getCreatedAt() { return createdAt; }
    public long getExpiresAt() { return expiresAt; }

    /** Abgelaufen, sobald expiresAt erreicht ist (wie das Aufraeumen mit expires_at <= jetzt). */
    public boolean isExpired() { return System.currentTimeMillis() >= expiresAt; }
}
