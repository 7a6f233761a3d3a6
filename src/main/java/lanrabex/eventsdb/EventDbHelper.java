/*
 * Defines the SQLite schema for the events database and the SQL statements that other code runs
 * against it. onCreate builds a tmp_events table, with one row per collected event addressed by
 * rowid, and a perm_events table keyed by event_id that keeps running count, sum, max and min
 * values. The static block builds the parameterized statements once, using Locale.US.
 * buildPermEventsQuery builds the one select whose filter values are spliced into the SQL text.
 */
package lanrabex.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.permission.Logger;

public final class EventDbHelper extends SQLiteOpenHelper {
	@NonNull
	public static final String deleteTempEventQuery;
	@NonNull
	public static final String deleteTempEventRangeQuery;
	@NonNull
	public static final String deleteOldPermEventsQuery;
	@NonNull
	public static final String deletePermPropertyQuery;
	@NonNull
	public static final String deleteAllPermEventsQuery;
	@NonNull
	public static final String insertTempEventQuery;
	@NonNull
	public static final String insertPermEventQuery;
	@NonNull
	public static final String updatePermCountQuery;
	@NonNull
	public static final String updatePermPropertyQuery;
	@NonNull
	public static final String updatePermEventLongQuery;
	@NonNull
	public static final String selectTempEventCountQuery;
	@NonNull
	public static final String selectPermEventCountQuery;
	@NonNull
	public static final String selectMaxIdQuery;
	@NonNull
	public static final String markIntervalEndQuery;

	/**
	 * Returns every permanent event sorted by timestamp when key is null, the rows with that key
	 * when only value is null, or the rows matching both; a non-null value is ignored when key is
	 * null.
	 */
	@NonNull
	public static final String buildPermEventsQuery(@Nullable String key, @Nullable String value) {
		String format = "SELECT * FROM %s WHERE %s = \"%s\" AND %s = \"%s\" ORDER BY %s ASC";
		String query;
		// Embedded double quotes are doubled so the values stay inside their quoted literals
		if (key == null) {
			query = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC", new Object[]{"perm_events", "timestamp"});
		} else if (value != null) {
			// For key a"b the literal becomes "a""b", which SQLite reads back as a"b.
			query = String.format(Locale.US, format, new Object[]{"perm_events", "key", key.replace("\"", "\"\""), "value", value.replace("\"", "\"\""), "timestamp"});
		} else {
			format = "SELECT * FROM %s WHERE %s = \"%s\" ORDER BY %s ASC";
			query = String.format(Locale.US, format, new Object[]{"perm_events", "key", key.replace("\"", "\"\""), "timestamp"});
		}

		return query;
	}

	public final void onCreate(@NonNull SQLiteDatabase sqLiteDatabase) {
		// These rows carry a session id, an internal flag, metadata and an interval_end marker;
		// they have no declared key, so the statements address them by the implicit rowid.
		sqLiteDatabase.execSQL("CREATE TABLE tmp_events (session_id TEXT NOT NULL, key TEXT NOT NULL, value TEXT, sum_long_value INTEGER, max_long_value INTEGER, min_long_value INTEGER, timestamp INTEGER NOT NULL, count INTEGER NOT NULL, internal INTEGER NOT NULL, metadata TEXT, interval_end INTEGER )");
		sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS tmp_events_by_timestamp ON tmp_events (timestamp)");
		// event_id is the primary key, so inserting a duplicate id violates the constraint, while
		// the update statements change an existing row in place.
		sqLiteDatabase.execSQL("CREATE TABLE perm_events (event_id TEXT NOT NULL, key TEXT NOT NULL, value TEXT, sum_long_value INTEGER, max_long_value INTEGER, min_long_value INTEGER, timestamp INTEGER NOT NULL, count INTEGER NOT NULL, PRIMARY KEY (event_id))");
		sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS perm_events_by_timestamp ON perm_events (timestamp)");
		sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS perm_events_by_key ON perm_events (key)");
		Logger.info("EventDbHelper", "events db created");
	}

	public final void onUpgrade(@Nullable SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public final void onDowngrade(@Nullable SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public EventDbHelper(@NonNull Context context) {
		// Opens collected_events.db at schema version 1 with the default cursor factory;
		// CorruptionHandler replaces SQLite's default corruption handling with a log entry.
		super(context, "collected_events.db", null, 1, new CorruptionHandler());
	}

	static {
		// Locale.US keeps String.format from applying locale-specific formatting to the generated
		// SQL.
		Locale locale = Locale.US;
		String format = "DELETE FROM %s WHERE %s = ?";
		deleteTempEventQuery = String.format(locale, format, new Object[]{"tmp_events", "rowid"});
		format = "DELETE FROM %s WHERE %s >= ? AND %s <= ?";
		// Both bounds are inclusive: arguments 5 and 8 delete rowids 5, 6, 7 and 8.
		deleteTempEventRangeQuery = String.format(locale, format, new Object[]{"tmp_events", "rowid", "rowid"});
		// Deletes the N oldest permanent events, where N binds to LIMIT and age follows timestamp
		// order.
		format = "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)";
		deleteOldPermEventsQuery = String.format(
			locale,
			format,
			new Object[]{"perm_events", "event_id", "event_id", "perm_events", "timestamp"}
		);
		format = "DELETE FROM %s WHERE %s = ?";
		deletePermPropertyQuery = String.format(locale, format, new Object[]{"perm_events", "key"});
		format = "DELETE FROM %s";
		deleteAllPermEventsQuery = String.format(locale, format, new Object[]{"perm_events"});
		format = "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		insertTempEventQuery = String.format(
			locale,
			format,
			new Object[]{
					"tmp_events", "session_id", "key", "value", "sum_long_value", "max_long_value", "min_long_value", "timestamp", "count",
					"internal", "metadata"
			}
		);
		format = "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		insertPermEventQuery = String.format(
			locale,
			format,
			new Object[]{
					"perm_events", "event_id", "key", "value", "sum_long_value", "max_long_value", "min_long_value", "timestamp", "count"
			}
		);
		// Adds the bound amount to count and replaces timestamp, leaving the numeric aggregates
		// untouched.
		format = "UPDATE %s SET %s = %s + ?, %s = ? WHERE %s = ?";
		updatePermCountQuery = String.format(
			locale,
			format,
			new Object[]{"perm_events", "count", "count", "timestamp", "event_id"}
		);
		// Matches on key, not event_id, so every row with that key gets the new value and
		// timestamp, a count of 1 and cleared numeric aggregates.
		format = "UPDATE %s SET %s = ?, %s = ?, %s = 1, %s = NULL, %s = NULL, %s = NULL WHERE %s = ?";
		updatePermPropertyQuery = String.format(
			locale,
			format,
			new Object[]{
					"perm_events", "value", "timestamp", "count", "sum_long_value", "max_long_value", "min_long_value", "key"
			}
		);
		// Folds one numeric sample into a row: starting from count 3, sum 10, max 7, min 1,
		// binding 1, 5, 5, 5 gives count 4, sum 15, max 7, min 1. SQLite's multi-argument MAX and
		// MIN return NULL when any argument is NULL, so a row whose max or min is NULL keeps NULL
		// there.
		format = "UPDATE %s SET %s = %s + ?, %s = %s + ?, %s = MAX(%s, ?), %s = MIN(%s, ?), %s = ? WHERE %s = ?";
		updatePermEventLongQuery = String.format(
			locale,
			format,
			new Object[]{
					"perm_events", "count", "count", "sum_long_value", "sum_long_value", "max_long_value", "max_long_value", "min_long_value",
					"min_long_value", "timestamp", "event_id"
			}
		);
		format = "SELECT COUNT(*) FROM %s";
		selectTempEventCountQuery = String.format(locale, format, new Object[]{"tmp_events"});
		format = "SELECT COUNT(*) FROM %s";
		selectPermEventCountQuery = String.format(locale, format, new Object[]{"perm_events"});
		format = "SELECT MAX(%s) FROM %s";
		// On an empty tmp_events table MAX returns NULL, not 0.
		selectMaxIdQuery = String.format(locale, format, new Object[]{"rowid", "tmp_events"});
		format = "UPDATE %s SET %s = 1 WHERE %s = ?";
		// Sets the interval_end flag to 1 on the single row with the bound rowid.
		markIntervalEndQuery = String.format(locale, format, new Object[]{"tmp_events", "interval_end", "rowid"});
	}
}
