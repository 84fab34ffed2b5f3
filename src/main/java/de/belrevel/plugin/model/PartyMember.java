/*
 * Holds one party member: UUID, name and join time are fixed, and only the role can change through
 * setRole; menu permission checks read that role.
 */
package de.belrevel.plugin.model;

import java.util.UUID;

public class PartyMember {

    private final UUID playerUuid;
    private final String playerName;
    private PartyRole role;
    private final long joinedAt;

    public PartyMember(UUID playerUuid, String playerName, PartyRole role, long joinedAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.role = role;
        this.joinedAt = joinedAt;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public PartyRole getRole() { return role; }
    public void setRole(PartyRole role) { this.role = role; }
    public long getJoinedAt() { return joinedAt; }
}
