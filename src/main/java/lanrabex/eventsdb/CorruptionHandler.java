/*
 * Receives SQLite's corruption callback for the events database and only logs an error; it does
 * not delete or recreate the file.
 */
package lanrabex.eventsdb;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import lanrabex.permission.Logger;

public final class CorruptionHandler implements DatabaseErrorHandler {
	public final void onCorruption(@NonNull SQLiteDatabase database) {
		Logger.error("EventDbHelper", "events db has been corrupted");
	}
}
