package de.belrevel.plugin.model;

/**
 * Reordering the constants changes ordinal() and compareTo results.
 */
public enum ElectionStatus {
    PENDING,
    CAMPAIGN,
    /** Voting active */
    ACTIVE,
    /** Finished */
    ENDED
}
