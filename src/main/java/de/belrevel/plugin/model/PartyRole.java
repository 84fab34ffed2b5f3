/*
 * Ranks party members; LEADER and DEPUTY share both management and editing rights, MEMBER has
 * neither.
 */
package de.belrevel.plugin.model;

public enum PartyRole {
    MEMBER,
    DEPUTY,
    LEADER;

    public boolean canManageMembers() {
        return this == LEADER || this == DEPUTY;
    }

    public boolean canEditContent() {
        return this == LEADER || this == DEPUTY;
    }

    public boolean isLeader() {
        return this == LEADER;
    }
}
