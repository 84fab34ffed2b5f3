/*
 * Abstract PooledConnection base whose two statement-event listener methods have empty bodies, so
 * listeners passed in are neither stored nor notified.
 */
package de.belrevel.plugin.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
    }

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
    }

}
