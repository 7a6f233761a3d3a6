/*
 * Wraps a thread's existing uncaught-exception handler. On a fatal error it logs the failure and
 * makes a best-effort close of the event database, then passes the same thread and throwable on to
 * the wrapped handler.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import java.util.Arrays;

import lanrabex.permission.Logger;

public final class DbCrashHandler implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler previousHandler;
	public final SqliteEventStorage database;

	public DbCrashHandler(SqliteEventStorage database, Thread.UncaughtExceptionHandler previousHandler) {
		this.database = database;
		this.previousHandler = previousHandler;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		Logger.error("EventStorage", throwable, "Db fatal error in thread: %s", thread);
		try {
			Arrays.fill(database.statementCache, null);
			database.dbHelper.close();
		} catch (Throwable closeException) {
			Logger.warn("EventStorage", "Failed to proceed emergency db close");
		}

		// This runs even when the emergency close fails, because any error from the close is
		// caught above.
		previousHandler.uncaughtException(thread, throwable);
	}
}
