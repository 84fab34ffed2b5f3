package de.belrevel.plugin.libs.sqlite;

/**
 * Callback for row changes: type says what happened to the row rowId in table.
 */
public interface SQLiteUpdateListener {

    enum Type {
        INSERT, DELETE, UPDATE
    }

    /**
     * Update event listener.
     *
     * @param type Event type
     * @param database Database name
     * @param table Table name
     * @param rowId Row id
     */
    void onUpdate(Type type, String database, String table, long rowId);
}
