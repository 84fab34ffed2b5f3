/*
 * Models an office and its current occupant: configuration (name, icon, term length, permission
 * group) plus holder, party, deputy and sworn-in state, all starting vacant. Vacancy is decided by
 * a null holder UUID. Term checks combine that with termStart and termDurationMillis against the
 * system clock, so a holder needs termStart set before the term counts down.
 */
package de.belrevel.plugin.model;

import java.util.UUID;

public class Office {

    private final int id;
    private String name;
    private String icon;
    private long termDurationMillis; // 0 or negative = unlimited
    private String permissionGroup;

    // Current office holder (null UUID means vacant)
    private UUID holderUuid;
    private String holderName;
    private long termStart; // Epoch millis when current term started

    // Party the current holder belongs to (-1 = none)
    private int partyId;

    // Deputy of this office (may be null)
    private UUID deputyUuid;
    private String deputyName;
    private long swornInAt;

    public Office(int id, String name, String icon, long termDurationMillis, String permissionGroup) {
        this.id = id;
        this.name = name;
        // A null icon falls back to "GOLDEN_HELMET", here and in setIcon.
        this.icon = icon != null ? icon : "GOLDEN_HELMET";
        this.termDurationMillis = termDurationMillis;
        this.permissionGroup = permissionGroup != null ? permissionGroup : "";
        this.holderUuid = null;
        this.holderName = "";
        this.termStart = 0;
        this.partyId = -1;
        this.deputyUuid = null;
        this.deputyName = "";
        this.swornInAt = 0;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon != null ? icon : "GOLDEN_HELMET"; }
    public long getTermDurationMillis() { return termDurationMillis; }
    public void setTermDurationMillis(long d) { this.termDurationMillis = d; }
    public boolean isUnlimitedTerm() { return termDurationMillis <= 0; }
    public String getPermissionGroup() { return permissionGroup; }
    public void setPermissionGroup(String g) { this.permissionGroup = g != null ? g : ""; }

    public UUID getHolderUuid() { return holderUuid; }
    public void setHolderUuid(UUID u) { this.holderUuid = u; }
    public String getHolderName() { return holderName; }
    public void setHolderName(String n) { this.holderName = n != null ? n : ""; }
    /**
     * Only the UUID decides vacancy; a holder name left set does not make the office occupied.
     */
    public boolean isVacant() { return holderUuid == null; }

    public long getTermStart() { return termStart; }
    public void setTermStart(long t) { this.termStart = t; }

    public int getPartyId() { return partyId; }
    public void setPartyId(int partyId) { this.partyId = partyId; }
    public boolean hasParty() { return partyId > 0; }

    public UUID getDeputyUuid() { return deputyUuid; }
    public void setDeputyUuid(UUID u) { this.deputyUuid = u; }
    public String getDeputyName() { return deputyName; }
    public void setDeputyName(String n) { this.deputyName = n != null ? n : ""; }
    public boolean hasDeputy() { return deputyUuid != null; }

    public long getSwornInAt() { return swornInAt; }
    public void setSwornInAt(long t) { this.swornInAt = t; }

    /**
     * Unlimited terms report Long.MAX_VALUE even when vacant, while a limited term that is vacant
     * or has no start reports 0. Example: termStart 1000, duration 5000, now 4000 gives end 6000
     * and 2000 remaining; from 6000 on it stays 0.
     */
    public long getRemainingMillis() {
        if (isUnlimitedTerm() || isVacant() || termStart <= 0) return isUnlimitedTerm() ? Long.MAX_VALUE : 0;
        long end = termStart + termDurationMillis;
        return Math.max(0, end - System.currentTimeMillis());
    }

    /**
     * Never expires while unlimited, vacant or unstarted; otherwise true from the moment now
     * reaches termStart plus the duration, the same point where getRemainingMillis reaches 0.
     */
    public boolean isTermExpired() {
        if (isUnlimitedTerm() || isVacant() || termStart <= 0) return false;
        return System.currentTimeMillis() >= termStart + termDurationMillis;
    }
}
