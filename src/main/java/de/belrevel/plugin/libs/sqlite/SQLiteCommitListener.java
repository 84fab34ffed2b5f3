package de.belrevel.plugin.libs.sqlite;

/**
 * Interface for commit or rollback event listening.
 */
public interface SQLiteCommitListener {

    /**
     * Commit event listener.
     */
    void onCommit();

    /**
     * Rollback event listener.
     */
    void onRollback();
}
