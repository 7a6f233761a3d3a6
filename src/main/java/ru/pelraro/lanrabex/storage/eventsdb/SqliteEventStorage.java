/*
 * Stores analytics-style events in SQLite and runs all database work on one worker thread. Any
 * thread can queue events through collectEvent or collectEventBatch. A collect message, delayed
 * and restarted on each call, later drains the queue, merges equal events and writes them to
 * tmp_events in one transaction. Events that cannot be written go to memoryBuffer, and while that
 * buffer holds anything, new events go there as well. Queries read temp events from the database
 * and memory together, and removing events deletes their temp rows and folds them into the
 * aggregated perm_events table. Compiled statements are cached per connection, so each place that
 * closes the helper also empties statementCache, and the connection closes after five idle
 * minutes.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.annotation.WorkerThread;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreState;
import lanrabex.component.WorkerQueue;
import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.eventsdb.EventDbHelper;
import lanrabex.eventsdb.EventSorting;
import lanrabex.eventsdb.EventStatement;
import lanrabex.eventsdb.EventsStorage;
import lanrabex.json.JsonParser;
import lanrabex.permission.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.pelraro.lanrabex.api.NotifyApiSettings;

/**
 * Хранилище событий. Работает через SQLite.
 * В memoryBuffer хранит события, которые не удалось сохранить в SQLite.
 */
@WorkerThread
public final class SqliteEventStorage implements MessageHandler, EventsStorage {

    /**
     * Each message handled on the worker moves a pending EVENT_STORAGE_CONNECTION_TIMEOUT this far
     * ahead. The connection therefore closes after 300000 ms during which no storage message was
     * handled.
     */
    public static final long CONNECTION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Read once for every event in insertPermEvents to check the "notify_save_events" feature, so
     * a change to that setting applies from the next event on.
     */
    public final Lazy<NotifyApiSettings> settingsLazy;
    /**
     * Its handler delivers every message to handleMessage, so database access, statementCache and
     * memoryBuffer are only touched on this one thread.
     */
    public final WorkerQueue worker;
    public final CoreState config;
    public final Context context;
    public final SQLiteOpenHelper dbHelper;
    /**
     * Holds events that never reached tmp_events. They are keyed by the event itself in
     * eventsByKey, so an equal event is joined into the stored one instead of being added again.
     * While this buffer is not empty, collectPendingEvents skips the database and merges new
     * events here.
     */
    public final EventSorting memoryBuffer = new EventSorting();
    /**
     * Filled from any thread by collectEvent and collectEventBatch, and drained only on the worker
     * by collectPendingEvents.
     */
    public final ConcurrentLinkedQueue<Event> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * One slot per EventStatement ordinal. A compiled statement belongs to the connection that
     * compiled it, so API_STOP, the idle timeout and deleteDatabase each null the whole array
     * before closing dbHelper. Otherwise the next getStatement would hand back a statement for a
     * closed connection.
     */
    public final SQLiteStatement[] statementCache = new SQLiteStatement[EventStatement.values().length];
    /**
     * Receives EVENT_STORAGE_EVENTS_COLLECTED after each collection that had events, and is where
     * initialize registers for reset and shutdown.
     */
    public final MessageDispatcher messageBus;
    /**
     * Becomes true after the first perm_events size check that runs without an exception, and
     * nothing resets it. Until then, every remove that reaches the database path runs the trim to
     * 1000 rows again.
     */
    public boolean permTableChecked = false;

    /**
     * Stores the dependencies and builds the worker but registers for nothing. initialize must be
     * called to subscribe to API_RESET and API_SHUTDOWN on messageBus.
     */
    public SqliteEventStorage(@NotNull Context context,
                              @NotNull SQLiteOpenHelper dbHelper,
                              @Nullable Thread.UncaughtExceptionHandler exceptionHandler,
                              @NotNull CoreState config,
                              @NotNull MessageDispatcher messageBus,
                              @NotNull Lazy<NotifyApiSettings> settingsLazy) {
        this.context = context;
        this.config = config;
        this.messageBus = messageBus;
        this.settingsLazy = settingsLazy;
        this.dbHelper = dbHelper;
        // Uncaught exceptions on the worker thread go to a DbCrashHandler built from this storage
        // and the optional handler, which may be null.
        this.worker = new WorkerQueue(
                "lanrabex_event_storage_worker",
                this,
                new DbCrashHandler(this, exceptionHandler)
        );
    }

    /**
     * Хэнделер сообщений для воркера. Пришедшие вызовы выполняются последовательно.
     *
     * @param message Событие
     * @return всегда true
     */
    @Override
    public boolean handleMessage(@NotNull Message message) {
        // A message arriving on any other thread is copied with Message.obtain and sent to the
        // worker. The copy keeps the payload usable after the caller's message is recycled, and
        // the work below always runs on the worker one message at a time.
        if (!worker.getHandler().isOnDispatchThread()) {
            worker.getHandler().sendMessage(Message.obtain(message));
            return true;
        } else {
            // Runs for every message handled on the worker, the timeout message included. The
            // earlier pending timeout is cancelled and a new one is set CONNECTION_TIMEOUT_MS from
            // now.
            worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
            worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(), CONNECTION_TIMEOUT_MS);
        }
        String tag = "EventStorage";
        // The type is looked up from message.what. Debug mode passes DeliveryMode.EXTENDED instead
        // of NONE.
        MessageType type = MessageFactory.getType(
                message,
                tag,
                config.debugMode ? DeliveryMode.EXTENDED : DeliveryMode.NONE
        );
        switch (type) {
            // Cached statements are dropped before the helper closes, and then every pending
            // message and callback on the worker handler is removed, including a scheduled collect
            // and the idle timeout. Events still in pendingEvents stay queued until something
            // triggers the next collect.
            case API_STOP:
                Logger.debug(tag, "Close connection and stop dispatcher");
                Arrays.fill(statementCache, null);
                dbHelper.close();
                if (worker.handler != null) {
                    worker.handler.removeCallbacksAndMessages(null);
                }
                break;
            // delete() empties pendingEvents and posts EVENT_STORAGE_CLEAR, so the database file
            // is removed on a later turn of the worker queue, not inside this case.
            case API_RESET:
                delete();
                break;
            case API_SHUTDOWN:
                worker.shutdown();
                break;
            case EVENT_STORAGE_COLLECT_EVENT:
                // Normally reached through the delayed message that collectEvent and
                // collectEventBatch schedule 500 ms ahead.
                collectPendingEvents();
                break;
            case EVENT_STORAGE_QUERY_TEMP_EVENTS: {
                // The payload is built by queryTemporaryEvents. Slot 0 holds the limit, slot 1 the
                // boarders list (which may be null), and slot 2 the listener.
                int limit = MessageFactory.getPayload(message, 0);
                if (message.obj instanceof Object[]) {
                    Object[] arg = (Object[]) message.obj;
                    //noinspection unchecked
                    List<Event> boarders = (List<Event>) arg[1];
                    EventsListener listener = MessageFactory.getPayload(message, 2);
                    queryTempEvents(limit, boarders, listener);
                    break;
                }
                // Reached only when message.obj is not an Object[]. The error is logged with the
                // type name taken from MESSAGE_TYPES by message.what, and then the exception is
                // thrown.
                String msg = String.format(
                        Locale.US,
                        "Argument list must be non null (%s)",
                        MessageFactory.MESSAGE_TYPES[message.what]
                );
                Logger.error("MessageBusUtils", msg);
                throw new IllegalArgumentException("Argument list must be non null");
            }
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT: {
                EventsListener listener = MessageFactory.getPayload(message);
                queryTempEventsCount(listener);
                break;
            }
            case EVENT_STORAGE_QUERY_PERM_EVENTS: {
                // Slots 0 and 1 carry the key and value filter given to queryPermanentEvents, and
                // slot 2 carries the listener.
                String key = MessageFactory.getPayload(message, 0);
                String value = MessageFactory.getPayload(message, 1);
                EventsListener listener = MessageFactory.getPayload(message, 2);
                Logger.verbose(tag, "query perm events (%s, %s)", key, value);
                Cursor cursor = null;
                SQLiteDatabase db;
                try {
                    long startTime = System.nanoTime();
                    db = dbHelper.getReadableDatabase();
                    // The readable connection is enough here because this path only selects. Each
                    // row is turned into an Event with fromSummaryCursor, the same reader the
                    // perm-table trace further down uses.
                    cursor = db.rawQuery(EventDbHelper.buildPermEventsQuery(key, value), null);
                    LinkedList<Event> permEventsList = new LinkedList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            Event event = Event.fromSummaryCursor(cursor);
                            permEventsList.add(event);
                        } while (cursor.moveToNext());
                    }
                    // Each event is logged only in debug mode, because walking the
                    // whole list costs time on every query.
                    if (config.debugMode) {
                        for (Event permEvent : permEventsList) {
                            Logger.verbose(tag, "perm event %s", permEvent);
                        }
                    }
                    // This runs inside the try, so an exception from the query, from row parsing
                    // or from onCompleted itself reaches the catch and is passed to onError.
                    listener.onCompleted(permEventsList.size(), permEventsList);
                    logQueryTime("select perm events", startTime);
                } catch (Exception ex) {
                    listener.onError(ex);
                    Logger.debug(tag, "failed to query perm events", ex);
                } finally {
                    // The cursor is closed on both the success and the error path, but only if
                    // rawQuery got far enough to return one.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case EVENT_STORAGE_REMOVE_EVENTS: {
                // The list comes from removeTemporaryEvents. The case takes three steps: drop the
                // memory events, delete the database rows and fold them into perm_events in one
                // transaction, then recover from errors, trim perm_events and trace.
                if (message.obj != null) {
                    //noinspection unchecked
                    List<Event> events = (List<Event>) message.obj;
                    Logger.verbose(tag, "remove tmp events (size = %d)", events.size());
                    if (events.isEmpty()) {
                        break;
                    }
                    // События из памяти удаляются сразу, остальные - из базы данных
                    if (!memoryBuffer.eventsByKey.isEmpty()) {
                        // The size is taken before removal so the log can report how many entries
                        // left the buffer.
                        int size = memoryBuffer.eventsByKey.size();
                        LinkedList<Event> skipped = new LinkedList<>();
                        for (Event event : events) {
                            // && binds tighter than ||, so an event is kept for the database when
                            // it has temp ids or when it was not found in the buffer. An event
                            // with temp ids is never looked up in memory, because evaluation stops
                            // at the first true part. Example: A has temp ids, while B and C are
                            // buffered, so B and C leave memory and skipped is [A].
                            if (event.tempIds != null && event.tempIds.size() > 0
                                    || memoryBuffer.eventsByKey.remove(event) == null) {
                                skipped.add(event);
                            }
                        }
                        // Removed is the size before minus the size after. For example, 5 buffered
                        // and 2 removed logs 2 removed and 3 left.
                        Logger.debug(
                                "FallbackEventBuffer",
                                "Removed: %d, left: %d,  skipped: %d",
                                size - memoryBuffer.eventsByKey.size(),
                                memoryBuffer.eventsByKey.size(),
                                skipped.size()
                        );
                        // From here only the skipped events go on. The caller's list itself is not
                        // changed.
                        events = skipped;
                    }
                    if (!events.isEmpty()) {
                        final long startTime = System.nanoTime();
                        SQLiteDatabase db = null;
                        Exception error = null;
                        try {
                            // checkContiguousIds fills this set with all temp ids, sorted and with
                            // duplicates dropped. It throws IllegalStateException for an event
                            // without tempIds, and the Throwable catch turns that into the error.
                            TreeSet<Long> ids = new TreeSet<>();
                            boolean hasRange = checkContiguousIds(events, ids);
                            Logger.verbose(tag, "remove tmp events (has range = %s)", hasRange);
                            db = dbHelper.getWritableDatabase();
                            db.beginTransaction();
                            // Ids that are not contiguous are deleted one at a time with the same
                            // cached statement, and each must delete exactly one row. Any other
                            // count throws and the transaction is abandoned. Example: {5, 7} gives
                            // two single deletes.
                            if (!hasRange) {
                                for (Long id : ids) {
                                    SQLiteStatement statement = getStatement(
                                            db,
                                            EventStatement.DELETE_TEMP_EVENT_STATEMENT
                                    );
                                    statement.bindLong(1, id);
                                    long delCount = statement.executeUpdateDelete();
                                    if (delCount != 1) {
                                        throw new IllegalStateException("Failed to delete event");
                                    }
                                }
                            } else {
                                // A contiguous set is removed with one range delete from first to
                                // last, which must delete exactly ids.size() rows. Example: {5, 6,
                                // 7} binds 5 and 7 and expects 3.
                                SQLiteStatement statement = getStatement(
                                        db,
                                        EventStatement.DELETE_TEMP_EVENT_RANGE_STATEMENT
                                );
                                statement.bindLong(1, ids.first());
                                statement.bindLong(2, ids.last());
                                long delCount = statement.executeUpdateDelete();
                                if (delCount != ids.size()) {
                                    Logger.error(tag, String.format(
                                            Locale.US,
                                            "Failed to delete ranged events (expected: %d, actual: %d)",
                                            ids.size(),
                                            delCount
                                    ));
                                    throw new IllegalStateException("Failed to delete ranged events");
                                }
                            }
                            // The perm updates share the transaction with the temp deletes, so
                            // both are kept or both are rolled back. insertPermEvents handles
                            // SQLiteFullException by itself, and any other exception from it lands
                            // in the catches below.
                            insertPermEvents(db, events);
                            db.setTransactionSuccessful();
                            logQueryTime("remove temp events", startTime);
                            // Recycling happens only after setTransactionSuccessful. On a failure
                            // the events are not recycled here.
                            Event.recycle(null, events);
                        } catch (SQLException ex) {
                            // An SQLException is kept as it is so the instanceof checks below
                            // still see its subtype. Any other throwable is wrapped in a plain
                            // Exception.
                            error = ex;
                        } catch (Throwable ex) {
                            error = new Exception(ex);
                        } finally {
                            try {
                                // db is null when getWritableDatabase threw, and the transaction
                                // may never have started. Ending it without
                                // setTransactionSuccessful rolls the work back, and an
                                // SQLException here replaces any earlier error.
                                if (db != null && db.inTransaction()) {
                                    db.endTransaction();
                                }
                            } catch (SQLException ex) {
                                error = ex;
                            }
                        }
                        if (error != null) {
                            Logger.debug(tag, "Failed to remove temp events", error);
                            // A corrupt or unopenable file is deleted outright, so the helper
                            // opens a new file on the next connection request.
                            if (error instanceof SQLiteDatabaseCorruptException
                                    || error instanceof SQLiteCantOpenDatabaseException) {
                                deleteDatabase();
                            }
                            // When the disk is full, all perm_events rows are deleted to free
                            // space. The statement is compiled directly instead of taken from the
                            // cache, and try-with-resources closes it.
                            if (error instanceof SQLiteFullException && db != null) {
                                try (SQLiteStatement statement = db.compileStatement(EventDbHelper.deleteAllPermEventsQuery)) {
                                    int deleted = statement.executeUpdateDelete();
                                    Logger.debug(tag, "All %d perm events deleted", deleted);
                                } catch (SQLiteFullException ex) {
                                    Logger.debug(tag, "Failed to delete perm events", ex);
                                }
                            }
                        }
                        if (!permTableChecked) {
                            // Пока проверка не прошла успешно, из perm_events удаляются записи сверх 1000
                            long checkStartTime = System.nanoTime();
                            SQLiteDatabase permDb = null;
                            boolean isTransaction = false;
                            try {
                                permDb = dbHelper.getWritableDatabase();
                                SQLiteStatement statement = getStatement(
                                        permDb,
                                        EventStatement.SELECT_PERM_EVENT_COUNT_STATEMENT
                                );
                                long permEventsCount = statement.simpleQueryForLong();
                                Logger.verbose(tag, "perm events count = %d", permEventsCount);
                                // Example: 1250 perm rows give toDelete = 250, which is bound as
                                // the single parameter of DELETE_PERM_EVENT_STATEMENT. A count of
                                // 1000 or fewer skips the delete but still sets the flag.
                                long toDelete = permEventsCount - 1000L;
                                if (toDelete > 0) {
                                    // Records that this block began the transaction, so the
                                    // finally ends only a transaction opened here.
                                    isTransaction = true;
                                    permDb.beginTransaction();
                                    statement = getStatement(
                                            permDb,
                                            EventStatement.DELETE_PERM_EVENT_STATEMENT
                                    );
                                    statement.bindLong(1, toDelete);
                                    long deletedCount = statement.executeUpdateDelete();
                                    // A different delete count is only logged. The transaction is
                                    // still committed and the flag still set.
                                    if (deletedCount != toDelete) {
                                        Logger.error(tag, "failed to remove extra perm events");
                                    } else {
                                        Logger.verbose(tag, "perm events deleted count = %d", deletedCount);
                                    }
                                    permDb.setTransactionSuccessful();
                                }
                                logQueryTime("check perm table size", checkStartTime);
                                permTableChecked = true;
                            } catch (Throwable ex) {
                                Logger.debug(
                                        tag,
                                        "Failed to check perm events table size",
                                        ex
                                );
                            } finally {
                                try {
                                    if (permDb != null && isTransaction && permDb.inTransaction()) {
                                        permDb.endTransaction();
                                    }
                                } catch (SQLException ex) {
                                    Logger.debug(
                                            tag,
                                            "Failed to check perm events table size (trx)",
                                            ex
                                    );
                                }
                            }
                        }
                        // This does nothing unless the storage is in debug mode and a
                        // connection was obtained.
                        logTempEventsState(db);
                        // This is a full scan of perm_events, done only in debug mode for
                        // tracing. It uses db, so it is skipped when no connection was ever
                        // opened.
                        if (config.debugMode && db != null) {
                            // Отладочный код, чтобы в случае ошибок, было понимаение, что находится в базе данных.
                            String query =
                                    String.format(
                                            Locale.US,
                                            "SELECT * FROM %s ORDER BY %s ASC LIMIT %d",
                                            "perm_events",
                                            "timestamp",
                                            Integer.MAX_VALUE
                                    );
                            // Both collections are filled only inside the try, so a failing
                            // rawQuery leaves nothing to recycle.
                            HashMap<String, LinkedList<Event>> eventGroups = null;
                            LinkedList<Event> allEvents = null;
                            try (Cursor cursor = db.rawQuery(query, null)) {
                                eventGroups = new HashMap<>();
                                allEvents = new LinkedList<>();
                                if (cursor.moveToFirst()) {
                                    do {
                                        Event event = Event.fromSummaryCursor(cursor);
                                        // A missing group is derived here. An aggregated event
                                        // groups by key alone. Any other event groups by key +
                                        // value + properties, with null parts taken as "".
                                        getPermEventId(event);
                                        // Rows are grouped by the derived group string, so
                                        // eventGroups.size() counts distinct groups while
                                        // allEvents keeps every row in query order.
                                        LinkedList<Event> allByAction = eventGroups.get(event.group);
                                        if (allByAction == null) {
                                            allByAction = new LinkedList<>();
                                            if (event.group == null) {
                                                event.group = Event.isAggregated(event.flags)
                                                        ? event.key
                                                        : (event.key + (event.value != null ? event.value : "")
                                                        + (event.properties != null ? event.properties : ""));
                                            }
                                            eventGroups.put(event.group, allByAction);
                                        }
                                        allByAction.add(event);
                                        allEvents.add(event);
                                    } while (cursor.moveToNext());
                                    // This is reached only when the cursor had at least one row,
                                    // so getFirst and getLast cannot fail. With the query's
                                    // ascending timestamp order they give the oldest and newest
                                    // perm rows.
                                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                                    calendar.setTimeInMillis(allEvents.getFirst().timestamp);
                                    String from = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                                    calendar.setTimeInMillis(allEvents.getLast().timestamp);
                                    String to = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                                    Logger.verbose(
                                            tag,
                                            "events in perm db count: %d" +
                                                    "\nevent categories in perm db count: %d" +
                                                    "\nfrom %s(%d) to %s(%d)",
                                            allEvents.size(),
                                            eventGroups.size(),
                                            from,
                                            allEvents.getFirst().timestamp,
                                            to,
                                            allEvents.getLast().timestamp
                                    );
                                }
                                // The traced rows are recycled once logged. When the table is
                                // empty, this recycles an empty list.
                                Event.recycle(null, allEvents);
                            } catch (Throwable ex) {
                                Logger.debug(tag, "failed to read perm events for tracing", ex);
                            }
                        }
                    } else {
                        // Reached when every event to remove was found in memoryBuffer, so there
                        // was no database work to do.
                        Logger.debug(
                                tag,
                                "No storage events to remove, in memory temp count: %d",
                                memoryBuffer.eventsByKey.size()
                        );
                    }
                    break;
                } else {
                    // A removal message without a list is logged and turned into an exception
                    // instead of being ignored.
                    String msg = String.format(
                            Locale.US,
                            "Argument list must be non null (%s)",
                            MessageFactory.MESSAGE_TYPES[message.what]
                    );
                    Logger.error("MessageBusUtils", msg);
                    throw new IllegalArgumentException("Argument list must be non null");
                }
            }
            case EVENT_STORAGE_CLEAR:
                // Deletes the whole database file. pendingEvents was already emptied by delete()
                // on the calling thread.
                deleteDatabase();
                break;
            case EVENT_STORAGE_CONNECTION_TIMEOUT:
                Logger.debug(tag, "Close connection after timeout");
                // The timeout was just re-armed at the top of handleMessage. Removing it here
                // keeps the closed connection from being timed out again before the next message.
                worker.getHandler().removeMessages(type.ordinal());
                Arrays.fill(statementCache, null);
                dbHelper.close();
                break;
            default:
                // Any type not listed above throws.
                throw new IllegalArgumentException("EventStorage is not implemented");
        }
        return true;
    }

    /**
     * Обновление агрегированных значений в таблице perm_events.
     * События пропускаются, если сохранение отключено настройкой notify_save_events
     * или у события установлен флаг 1.
     *
     * @param db     открытая база данных
     * @param events события
     */
    @WorkerThread
    public void insertPermEvents(@NotNull SQLiteDatabase db, @NotNull List<Event> events) {
        // The feature setting is read again for every event. Only events that are written update
        // the insert and update counters and the time total.
        try {
            int permEventCount = 0;
            int updatePermCount = 0;
            int skippedEventCount = 0;
            long permEventTime = 0;
            for (Event event : events) {
                if (!settingsLazy.get().isFeatureEnabled("notify_save_events")
                        || (event.flags & 1) == 1) {
                    skippedEventCount++;
                    continue;
                }
                // Only the upsert and insert are timed, in nanoseconds, so skipped events do not
                // change the average.
                long startTime = System.nanoTime();
                // upsertPermProperty returns true when an existing row was updated. Otherwise the
                // event is inserted as a new row.
                boolean updated = upsertPermProperty(db, event);
                if (updated) {
                    updatePermCount++;
                } else {
                    insertPermEvent(db, event);
                    permEventCount++;
                }
                permEventTime += System.nanoTime() - startTime;
            }
            logInsertStats(permEventCount, updatePermCount, skippedEventCount, permEventTime);
        } catch (SQLiteFullException ex) {
            Logger.error("EventStorage", "Failed to insert perm events");
            try (SQLiteStatement statement = db.compileStatement(EventDbHelper.deleteAllPermEventsQuery)) {
                int deleted = statement.executeUpdateDelete();
                Logger.debug("EventStorage", "All %d perm events deleted", deleted);
            } catch (SQLiteFullException sqlEx) {
                Logger.debug("EventStorage", "Failed to delete perm events", sqlEx);
            }
        }
    }

    /**
     * Debug only. The average is the total nanoseconds divided by inserts plus updates, or 0 when
     * there were none. Example: 3 events in 6,000,000 ns give 2,000,000 ns, logged as 2 ms.
     */
    public void logInsertStats(int permEventCount, int updatePermCount, int skippedEventCount, long permEventTime) {
        if (config.debugMode) {
            int eventCount = permEventCount + updatePermCount;
            long averageEventTime = eventCount == 0 ? 0 : permEventTime / eventCount;
            Logger.verbose(
                    "EventStorage",
                    "inserted into perm db count: %d" +
                            "\nupdated in perm db count: %d" +
                            "\nskipped in perm db count: %d" +
                            "\naverage insert/update time: %d",
                    permEventCount,
                    updatePermCount,
                    skippedEventCount,
                    TimeUnit.NANOSECONDS.toMillis(averageEventTime)
            );
        }
    }


    /**
     * Проверка, что диапазон id для событий непрерывный
     */
    public boolean checkContiguousIds(@NotNull List<Event> events, TreeSet<Long> ids) {
        // ids is an output set the caller then uses for the deletes. Every event must have
        // non-null tempIds. If all of them are empty, ids.first() throws NoSuchElementException.
        long startTime = System.nanoTime();
        for (Event event : events) {
            if (event.tempIds != null) {
                ids.addAll(event.tempIds);
            } else {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
        }
        // The walk starts at the smallest id, which equals itself and is skipped. Each later id
        // must be exactly one above the previous. Example: {3, 4, 5} gives true, while {3, 5}
        // stops at 5 and gives false.
        Long lastId = ids.first();
        boolean contiguous = true;
        for (Long id : ids) {
            if (lastId.equals(id)) {
                continue;
            }
            // id - 1 is a primitive long, so lastId is unboxed and the values are compared, not
            // the references. The equals check above compares two Long objects by value.
            if (lastId != id - 1) {
                contiguous = false;
                break;
            } else {
                lastId = id;
            }
        }
        // Debug tracing only; the result does not depend on it.
        logQueryTime("check range", startTime);
        if (config.debugMode) {
            Logger.verbose(
                    "EventStorage",
                    "event range (%d, %d) check result: %s",
                    ids.first(),
                    ids.last(),
                    contiguous
            );
        }
        return contiguous;
    }

    /**
     * Обновить аггрегированную запись в таблице perm_events.
     *
     * @param db    зписываемая база
     * @param event добавляемое значение
     * @return true если значение было обновлено, иначе false.
     */
    public boolean upsertPermProperty(@NotNull SQLiteDatabase db, @NotNull Event event) {
        // Aggregated events are updated by key. Other events add their count (and numeric
        // aggregates) to the row of their event id.
        if (Event.isAggregated(event.flags)) {
            // Bind positions 1 (value or NULL), 2 (timestamp) and 3 (key) must match the parameter
            // order of updatePermPropertyQuery. An update count of 0 makes the caller insert a new
            // row.
            try {
                SQLiteStatement statement = getStatement(
                        db,
                        EventStatement.UPDATE_PERM_PROPERTY_STATEMENT
                );
                if (event.value == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, event.value);
                }
                statement.bindLong(2, event.timestamp);
                statement.bindString(3, event.key);
                int updatedCount = statement.executeUpdateDelete();
                if (updatedCount == 0) {
                    return false;
                } else if (updatedCount == 1) {
                    return true;
                }
                // If more than one row matched the key, all rows for that key are deleted and the
                // caller inserts the property again. The delete count must equal the update count,
                // or this throws.
                statement = getStatement(
                        db,
                        EventStatement.DELETE_PERM_PROPERTY_STATEMENT
                );
                statement.bindString(1, event.key);
                int deletedCount = statement.executeUpdateDelete();
                if (deletedCount != updatedCount) {
                    String msg = String.format(
                            Locale.US,
                            "Failed to delete property (deleted count: %d, updated count: %d)",
                            deletedCount,
                            updatedCount
                    );
                    Logger.error("EventStorage", msg);
                    throw new IllegalStateException("Failed to delete property");
                }
                return false;
            } catch (SQLiteConstraintException ex) {
                return false;
            }
        }
        SQLiteStatement statement;
        // With sumValue set, the count, sum, max, min and timestamp are added to the row found by
        // getPermEventId. maxValue and minValue are unboxed by bindLong, so they must be non-null
        // whenever sumValue is set.
        if (event.sumValue != null) {
            statement = getStatement(db, EventStatement.UPDATE_PERM_EVENT_LONG_STATEMENT);
            statement.bindLong(1, event.count);
            statement.bindLong(2, event.sumValue);
            statement.bindLong(3, event.maxValue);
            statement.bindLong(4, event.minValue);
            statement.bindLong(5, event.timestamp);
            statement.bindString(6, getPermEventId(event));
        } else {
            // Without numeric aggregates, only the count and timestamp are bound, with the row id
            // at position 3.
            statement = getStatement(db, EventStatement.UPDATE_PERM_EVENT_STATEMENT);
            statement.bindLong(1, event.count);
            statement.bindLong(2, event.timestamp);
            statement.bindString(3, getPermEventId(event));
        }
        // Only exactly one changed row counts as an update. Any other count returns false and the
        // caller inserts a new row.
        return statement.executeUpdateDelete() == 1;
    }

    /**
     * Добавить событие новой записью в таблицу perm_events.
     */
    public void insertPermEvent(@NotNull SQLiteDatabase db, @NotNull Event event) {
        // The row id from getPermEventId goes to position 1 and is what later upserts match on. As
        // in the update, maxValue and minValue are unboxed when sumValue is set.
        SQLiteStatement statement = getStatement(db, EventStatement.INSERT_PERM_EVENT_STATEMENT);
        statement.bindString(1, getPermEventId(event));
        statement.bindString(2, event.key);
        if (event.value == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, event.value);
        }
        // Unbound aggregates stay NULL after the clearBindings in getStatement.
        if (event.sumValue != null) {
            statement.bindLong(4, event.sumValue);
            statement.bindLong(5, event.maxValue);
            statement.bindLong(6, event.minValue);
        }
        // The timestamp and count are always bound, and executeInsert runs within whatever
        // transaction the caller has open.
        statement.bindLong(7, event.timestamp);
        statement.bindLong(8, event.count);
        statement.executeInsert();
    }

    /**
     * Идентификатор записи в perm_events: ключ для агрегированного события, иначе ключ, значение и
     * свойства.
     */
    public static String getPermEventId(@NotNull Event event) {
        // The id is computed once and stored in event.group, so later calls and the group field
        // agree. Example: key "open" with value "5" and no properties gives "open5", and an
        // aggregated event with key "open" gives "open".
        if (event.group == null) {
            event.group = Event.isAggregated(event.flags)
                    ? event.key
                    : (event.key + (event.value != null ? event.value : "")
                    + (event.properties != null ? event.properties : ""));
        }
        return event.group;
    }

    /**
     * Запрос количества временных событий в базе данных и в памяти
     *
     * @param listener колбэк со значением
     */
    public void queryTempEventsCount(@NotNull EventsListener listener) {
        // Flushes pendingEvents first so the count includes recent calls. The count is the
        // tmp_events row count plus the number of buffered entries, which is the map size, not a
        // sum of event.count. Example: 12 rows and 3 buffered entries give 15.
        collectPendingEvents();
        Logger.verbose("EventStorage", "query temp events count");
        Exception error = null;
        try {
            long startTime = System.nanoTime();
            long count = getStatement(
                    dbHelper.getReadableDatabase(),
                    EventStatement.SELECT_TEMP_EVENT_COUNT_STATEMENT
            ).simpleQueryForLong() + memoryBuffer.eventsByKey.size();
            logQueryTime("query temp events", startTime);
            Logger.verbose("EventStorage", "temp events count = %d", count);
            listener.onCompleted(count, Collections.emptyList());
        } catch (SQLiteDatabaseCorruptException ex) {
            error = ex;
            deleteDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            error = ex;
            deleteDatabase();
        } catch (Throwable ex) {
            error = new Exception(ex);
        }
        if (error != null) {
            // After a failure, a non-empty memoryBuffer is reported as a successful count of its
            // entries. Only an empty buffer leads to onError.
            if (memoryBuffer.eventsByKey.isEmpty()) {
                listener.onError(error);
            } else {
                listener.onCompleted(memoryBuffer.eventsByKey.size(), Collections.emptyList());
            }
            Logger.debug("EventStorage", "failed to query temp events count", error);
        }
    }

    public void queryTempEvents(int limit,
                                @Nullable List<Event> boarders,
                                @NotNull EventsListener listener) {
        // Flushes pendingEvents first so new events are in the database or memory before
        // selecting. The writable connection is needed because markIntervalEnd updates a row.
        collectPendingEvents();
        Logger.verbose("EventStorage", "query temp events (limit = %d)", limit);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Exception error = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (boarders != null) {
                Long first = null;
                // Each border's first temp id comes from tempIds.peekFirst. It stays null for an
                // event that has no temp ids, such as a buffered event. first is used only in the
                // log lines.
                if (boarders.get(0).tempIds != null && !boarders.get(0).tempIds.isEmpty()) {
                    first = boarders.get(0).tempIds.peekFirst();
                }
                Long last = null;
                if (boarders.get(boarders.size() - 1).tempIds != null && !boarders.get(boarders.size() - 1).tempIds.isEmpty()) {
                    last = boarders.get(boarders.size() - 1).tempIds.peekFirst();
                }
                if (last != null) {
                    long startTime = System.nanoTime();
                    SQLiteStatement statement = getStatement(db, EventStatement.SELECT_MAX_ID_STATEMENT);
                    long maxId = statement.simpleQueryForLong();
                    logQueryTime("query max temp event id", startTime);
                    // last is unboxed for this comparison. If the largest temp id is still the
                    // last border's id, no rows were added since that batch and the same boarders
                    // are returned without a new query. Example: borders ending at 42 and MAX = 42
                    // returns them as they are.
                    if (maxId == last) {
                        Logger.verbose(
                                "EventStorage",
                                "event range boarders (%d, %d) are still in temp db",
                                first,
                                last
                        );
                        listener.onCompleted(boarders.size(), boarders);
                        return;
                    } else {
                        Logger.debug(
                                "EventStorage",
                                "event range boarders (%d, %d) are not valid now",
                                first,
                                last
                        );
                    }
                }
            }
            long startTime = System.nanoTime();
            // The limit is written into the SQL text. Ties in timestamp are ordered by rowid, so
            // the order of the rows stays the same from one query to the next.
            String query = String.format(
                    Locale.US,
                    "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
                    "rowid",
                    "tmp_events",
                    "timestamp",
                    "rowid",
                    limit
            );
            cursor = db.rawQuery(query, null);
            LinkedList<Event> events = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    Event event = Event.fromStorageCursor(cursor);
                    events.add(event);
                } while (cursor.moveToNext());
            }

            // Marks only the last database row. It runs before memory events are appended, so a
            // buffered event, which has no temp id, is never the one marked.
            markIntervalEnd(db, events);

            // Memory events fill only the gap up to limit, in EventSorting.defaultOrder order. For
            // example, limit 10, 7 database rows and 5 buffered events add the first 3 buffered
            // events.
            if (events.size() < limit
                    && !memoryBuffer.eventsByKey.isEmpty()) {
                int missing = limit - events.size();
                // The heap orders all buffered events by EventSorting.defaultOrder, and polling
                // stops at the missing count or when the heap is empty.
                PriorityQueue<Event> queue = new PriorityQueue<>(memoryBuffer.eventsByKey.size(), EventSorting.defaultOrder);
                queue.addAll(memoryBuffer.eventsByKey.values());
                List<Event> memoryEvents = new ArrayList<>(Math.min(missing, memoryBuffer.eventsByKey.size()));
                while (!queue.isEmpty() && memoryEvents.size() < missing) {
                    memoryEvents.add(queue.poll());
                }
                events.addAll(memoryEvents);
            }

            logQueryTime("select temp events", startTime);
            logSelectedEvents(events);
            listener.onCompleted(events.size(), events);
        } catch (SQLiteDatabaseCorruptException ex) {
            // Corrupt or unopenable files are deleted here as well, before the fallback below
            // runs.
            error = ex;
            deleteDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            error = ex;
            deleteDatabase();
        } catch (Throwable ex) {
            error = new Exception(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (error != null) {
            // After a failure, buffered events stand in for the whole result, taking up to limit
            // of them in defaultOrder and reporting them as a success. Example: limit 5 and 8
            // buffered events return 5.
            if (memoryBuffer.eventsByKey.isEmpty()) {
                listener.onError(error);
            } else {
                PriorityQueue<Event> queue = new PriorityQueue<>(memoryBuffer.eventsByKey.size(), EventSorting.defaultOrder);
                queue.addAll(memoryBuffer.eventsByKey.values());
                List<Event> memoryEvents = new ArrayList<>(Math.min(limit, memoryBuffer.eventsByKey.size()));
                while (!queue.isEmpty() && memoryEvents.size() < limit) {
                    memoryEvents.add(queue.poll());
                }
                listener.onCompleted(memoryEvents.size(), memoryEvents);
            }
            Logger.debug("EventStorage", "failed to query temp events", error);
        }
    }

    /**
     * Пометить у временного события признак конца интервала.
     *
     * @param db         открытый подключение
     * @param sortedList отсортированный по времени события список
     *                   из которого будет взято последнее событие
     */
    public void markIntervalEnd(@NotNull SQLiteDatabase db, @NotNull LinkedList<Event> sortedList) {
        // Binds the first temp id of the last listed event, and exactly one row must change. That
        // IllegalStateException and the one for a missing temp id are not caught here, so
        // queryTempEvents handles them in its Throwable catch. Full-disk and I/O errors are only
        // logged, and the event is then not marked.
        try {
            if (!sortedList.isEmpty()) {
                Event event = sortedList.getLast();
                SQLiteStatement statement = getStatement(
                        db,
                        EventStatement.MARK_INTERVAL_END_STATEMENT
                );
                Long tempId = event.tempIds != null && !event.tempIds.isEmpty() ? event.tempIds.peekFirst() : null;
                if (tempId != null) {
                    statement.bindLong(1, tempId);
                    long count = statement.executeUpdateDelete();
                    if (count != 1) {
                        throw new IllegalStateException("Can't mark last event as an interval end");
                    } else {
                        // The in-memory event is marked only after the row update succeeded, so
                        // the returned list and the stored row agree.
                        event.intervalEnd = true;
                    }
                } else {
                    throw new IllegalStateException("Temp id must be not null");
                }
            }
        } catch (SQLiteFullException | SQLiteDiskIOException ex) {
            Logger.debug("EventStorage", ex, "Failed to mark event as an interval end");
        }
    }

    /**
     * Получение скомпилированного выражения из кэша (при отсутствии - компиляция)
     * с очищенными привязками
     *
     * @param db        база данных для компиляции выражения
     * @param statement тип выражения
     * @return готовое выражение для выполнения
     */
    @NotNull
    public SQLiteStatement getStatement(@NotNull SQLiteDatabase db,
                                        @NotNull EventStatement statement) {
        // Compiles lazily on first use of each statement type. The cache is keyed only by ordinal,
        // not by connection, which is why every path that closes dbHelper clears statementCache
        // first.
        SQLiteStatement cached = statementCache[statement.ordinal()];
        if (cached == null) {
            String query;
            // Any EventStatement without a case here throws IllegalArgumentException with its
            // name.
            switch (statement) {
                case DELETE_TEMP_EVENT_STATEMENT:
                    query = EventDbHelper.deleteTempEventQuery;
                    break;
                case DELETE_TEMP_EVENT_RANGE_STATEMENT:
                    query = EventDbHelper.deleteTempEventRangeQuery;
                    break;
                case UPDATE_PERM_PROPERTY_STATEMENT:
                    query = EventDbHelper.updatePermPropertyQuery;
                    break;
                case DELETE_PERM_PROPERTY_STATEMENT:
                    query = EventDbHelper.deletePermPropertyQuery;
                    break;
                case INSERT_TEMP_EVENT_STATEMENT:
                    query = EventDbHelper.insertTempEventQuery;
                    break;
                case SELECT_MAX_ID_STATEMENT:
                    query = EventDbHelper.selectMaxIdQuery;
                    break;
                case MARK_INTERVAL_END_STATEMENT:
                    query = EventDbHelper.markIntervalEndQuery;
                    break;
                case SELECT_PERM_EVENT_COUNT_STATEMENT:
                    query = EventDbHelper.selectPermEventCountQuery;
                    break;
                case SELECT_TEMP_EVENT_COUNT_STATEMENT:
                    query = EventDbHelper.selectTempEventCountQuery;
                    break;
                case INSERT_PERM_EVENT_STATEMENT:
                    query = EventDbHelper.insertPermEventQuery;
                    break;
                case UPDATE_PERM_EVENT_STATEMENT:
                    query = EventDbHelper.updatePermCountQuery;
                    break;
                case UPDATE_PERM_EVENT_LONG_STATEMENT:
                    query = EventDbHelper.updatePermEventLongQuery;
                    break;
                case DELETE_PERM_EVENT_STATEMENT:
                    query = EventDbHelper.deleteOldPermEventsQuery;
                    break;
                default:
                    throw new IllegalArgumentException(statement.name());
            }
            // This debug flag comes from the global component holder, not from config.
            if (AppComponentHolder.getComponentHolder().contextHolder.debugMode) {
                Logger.debug("EventStorage", "compile statement type %s: \n%s\n", statement, query);
            }
            cached = db.compileStatement(query);
            statementCache[statement.ordinal()] = cached;
        }
        // Bindings are cleared on every fetch, so values left by the previous use never carry
        // over. Callers that skip a parameter get NULL.
        cached.clearBindings();
        return cached;
    }

    /**
     * Запросить выборку событий
     */
    @Override
    public void queryTemporaryEvents(int limit, @Nullable List<Event> boarders, EventsListener listener) {
        // Only queues the request. The listener is later called on the worker thread from
        // handleMessage.
        Message message = MessageFactory.create(MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS, limit, boarders, listener);
        worker.getHandler().sendMessage(message);
    }

    /**
     * Запросить количество временных событий
     *
     * @param listener колбэк со значением
     */
    @Override
    public void queryTemporaryEventsCount(@NotNull EventsListener listener) {
        // Same pattern: the count and the listener callback happen on the worker thread.
        Message message = MessageFactory.create(MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, listener);
        worker.getHandler().sendMessage(message);
    }

    @Override
    public void queryPermanentEvents(String key, String value, EventsListener listener) {
        // The key and value go into payload slots 0 and 1, where the
        // EVENT_STORAGE_QUERY_PERM_EVENTS case reads them.
        Message message = MessageFactory.create(MessageType.EVENT_STORAGE_QUERY_PERM_EVENTS, key, value, listener);
        worker.getHandler().sendMessage(message);
    }

    public void collectPendingEvents() {
        Event incomingEvent;
        HashMap<Event, Event> events = null;
        // Drains the queue completely. Events that are equal to one already taken are joined into
        // it and the duplicate is recycled, so each distinct event is handled once.
        while ((incomingEvent = pendingEvents.poll()) != null) {
            if (events == null) {
                events = new HashMap<>();
            }
            Event existingEvent = events.get(incomingEvent);
            if (existingEvent != null) {
                existingEvent.join(incomingEvent);
                Event.recycle(incomingEvent, null);
            } else {
                events.put(incomingEvent, incomingEvent);
            }
        }
        int count = 0;
        if (events != null) {
            Logger.verbose("EventStorage", "collect events (count = %d)", events.size());
            // While memoryBuffer holds events, the database is skipped and new events are merged
            // into the buffer.
            if (memoryBuffer.eventsByKey.isEmpty()) {
                SQLiteDatabase db = null;
                Exception error = null;
                final long startTime = System.nanoTime();
                try {
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    // Each event's count is added up while the events are inserted in one
                    // transaction. Example: distinct events with counts 2 and 1 give count 3.
                    for (Event event : events.values()) {
                        count += event.count;
                        if (config.debugMode) {
                            if (Event.isAggregated(event.flags)) {
                                Logger.verbose("EventStorage", "collect property: %s", event);
                            } else {
                                Logger.verbose("EventStorage", "collect event: %s", event);
                            }
                        }
                        insertTempEvent(db, event);
                    }
                    db.setTransactionSuccessful();
                    logQueryTime("insert temp events", startTime);
                } catch (SQLException ex) {
                    error = ex;
                } catch (Throwable ex) {
                    error = new Exception(ex);
                } finally {
                    try {
                        if (db != null && db.inTransaction()) {
                            db.endTransaction();
                        }
                    } catch (SQLException ex) {
                        error = ex;
                    }
                }
                if (error == null) {
                    // On success the rows now hold the data, so the event objects are recycled.
                    Event.recycle(null, events.values());
                } else {
                    // The transaction was rolled back, so none of the inserts stayed. The count is
                    // reset and rebuilt by mergeIntoMemory, which takes all the events, including
                    // ones whose insert had run.
                    count = 0;
                    Logger.debug("EventStorage", "Failed to collect events", error);
                    if (error instanceof SQLiteDatabaseCorruptException
                            || error instanceof SQLiteCantOpenDatabaseException) {
                        deleteDatabase();
                    }
                    count += mergeIntoMemory(events);
                }
                // Debug trace of the database and buffer after the write attempt. It does nothing
                // when db is null.
                logTempEventsState(db);
            } else {
                count = mergeIntoMemory(events);
            }
            // Posted from both paths, but only when the queue had at least one event.
            Message message = MessageFactory.create(MessageType.EVENT_STORAGE_EVENTS_COLLECTED, count);
            messageBus.post(message);
        }
    }

    /**
     * Adds every event to memoryBuffer, joining it into an equal stored event when one exists, and
     * returns the sum of their counts. An event with temp ids came from the database and is
     * rejected with IllegalStateException.
     */
    public int mergeIntoMemory(HashMap<Event, Event> events) {
        int count = 0;
        Event existingEvent;
        for (Map.Entry<Event, Event> entry : events.entrySet()) {
            Event event = entry.getValue();
            count += event.count;
            if (event.tempIds != null && event.tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }
            if ((existingEvent = memoryBuffer.eventsByKey.get(event)) != null) {
                existingEvent.join(event);
            } else {
                memoryBuffer.eventsByKey.put(event, event);
            }
        }
        Logger.debug(
                "EventStorage",
                "In memory events count: %d, collected count: %d",
                memoryBuffer.eventsByKey.size(),
                events.size()
        );
        return count;
    }

    /**
     * Debug only. The elapsed nanoseconds are cut down to whole milliseconds, for example
     * 2,500,000 ns gives 2.
     */
    public void logQueryTime(String query, final long startTime) {
        if (config.debugMode) {
            Logger.debug(
                    "EventStorage",
                    "query [%s] time: %d",
                    query,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
            );
        }
    }

    /**
     * Statements are dropped and the helper closed before the file is deleted. The helper's next
     * getReadableDatabase or getWritableDatabase call creates a new file. memoryBuffer and
     * pendingEvents are not touched here.
     */
    public void deleteDatabase() {
        Logger.debug("EventStorage", "delete database started");
        Arrays.fill(statementCache, null);
        dbHelper.close();
        if (!context.deleteDatabase("collected_events.db")) {
            Logger.error("EventStorage", "failed to delete database");
        }
        Logger.debug("EventStorage", "database has been dropped successfully");
    }

    /**
     * Debug only, and it needs a connection. Reads every tmp_events row, grouped by Event
     * equality, then adds the buffered events in defaultOrder so the summary covers both sources.
     */
    public void logTempEventsState(@Nullable SQLiteDatabase db) {
        if (config.debugMode && db != null) {
            HashMap<Event, LinkedList<Event>> eventGroups = new HashMap<>();
            LinkedList<Event> allEvents = new LinkedList<>();
            try {
                String query =
                        String.format(
                                Locale.US,
                                "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
                                "rowid",
                                "tmp_events",
                                "timestamp",
                                "rowid",
                                Integer.MAX_VALUE
                        );
                // A failed read is only logged. The finally still adds the buffered events and
                // writes the summary.
                try (Cursor cursor = db.rawQuery(query, null)) {
                    if (cursor.moveToFirst()) {
                        do {
                            Event event = Event.fromStorageCursor(cursor);
                            LinkedList<Event> allByAction = eventGroups.get(event);
                            if (allByAction == null) {
                                allByAction = new LinkedList<>();
                                eventGroups.put(event, allByAction);
                            }
                            allByAction.add(event);
                            allEvents.add(event);
                        } while (cursor.moveToNext());
                    } else {
                        Logger.verbose("EventStorage", "temp db is empty");
                    }
                } catch (Throwable ex) {
                    Logger.debug("EventStorage", "failed to read temp events for tracing", ex);
                }
            } finally {
                // The rows read above exist only for this trace; buffered events follow them.
                int storedCount = allEvents.size();
                if (!memoryBuffer.eventsByKey.isEmpty()) {
                    PriorityQueue<Event> queue = new PriorityQueue<>(memoryBuffer.eventsByKey.size(), EventSorting.defaultOrder);
                    queue.addAll(memoryBuffer.eventsByKey.values());
                    while (!queue.isEmpty()) {
                        Event event = queue.poll();
                        LinkedList<Event> allByAction = eventGroups.get(event);
                        if (allByAction == null) {
                            allByAction = new LinkedList<>();
                            eventGroups.put(event, allByAction);
                        }
                        allByAction.add(event);
                        allEvents.add(event);
                    }
                }

                // When both sources have events, the first entry is the earliest database row and
                // the last is the final buffered event in defaultOrder, so the logged range spans
                // both.
                if (!allEvents.isEmpty()) {
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(allEvents.getFirst().timestamp);
                    String from = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                    calendar.setTimeInMillis(allEvents.getLast().timestamp);
                    String to = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                    Logger.verbose(
                            "EventStorage",
                            "events in temp db count: %d" +
                                    "\nevents in temp memory count: %d" +
                                    "\nevent categories in temp db count: %d" +
                                    "\nfrom %s(%d) to %s(%d)",
                            allEvents.size(),
                            memoryBuffer.eventsByKey.size(),
                            eventGroups.size(),
                            from,
                            allEvents.getFirst().timestamp,
                            to,
                            allEvents.getLast().timestamp
                    );
                }
                // The rows are recycled once the trace has read them; buffered events are not.
                Event.recycle(null, allEvents.subList(0, storedCount));
            }
        }
    }

    /**
     * Binds ten parameters in the order of insertTempEventQuery. A null sessionId is stored as an
     * empty string.
     */
    public void insertTempEvent(@NotNull SQLiteDatabase db, @NotNull Event event) {
        SQLiteStatement statement = getStatement(
                db,
                EventStatement.INSERT_TEMP_EVENT_STATEMENT
        );
        statement.bindString(1, event.sessionId != null ? event.sessionId : "");
        statement.bindString(2, event.key);
        // With properties, the value and properties are stored together as JSON, and flag 8 below
        // marks this. Without properties, the plain value or NULL is stored.
        String value = event.properties != null && !event.properties.isEmpty()
                ? JsonParser.toJson(new Event.StorageValue(event.value, event.properties))
                : event.value;
        if (value == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, value);
        }
        // Each numeric aggregate is bound as NULL when absent, so a plain string event keeps NULL
        // sum, max and min.
        if (event.sumValue == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, event.sumValue);
        }
        if (event.maxValue == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, event.maxValue);
        }
        if (event.minValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, event.minValue);
        }
        statement.bindLong(7, event.timestamp);
        statement.bindLong(8, event.count);
        int flags = event.flags;
        // флаг 8 отмечает значение со свойствами
        flags |= event.properties != null && !event.properties.isEmpty() ? 8 : 0;
        statement.bindLong(9, flags);
        // When metadata is null, parameter 10 stays NULL because getStatement cleared the
        // bindings.
        if (event.metadata != null) {
            statement.bindString(10, event.metadata);
        }
        statement.execute();
    }

    /**
     * Debug only. Labels aggregated events as properties and the others as events.
     */
    public void logSelectedEvents(@NotNull LinkedList<Event> events) {
        if (config.debugMode) {
            for (Event event : events) {
                if (Event.isAggregated(event.flags)) {
                    Logger.verbose("EventStorage", "selected temp property %s", event);
                } else {
                    Logger.verbose("EventStorage", "selected temp event %s", event);
                }
            }
        }
    }

    /**
     * Создание события. Числовые значения сохраняются как числа,
     * массивы int, long и String - в виде строки.
     */
    @NotNull
    public static Event createEvent(@NonNls @NotNull String key,
                                    @Nullable Object value,
                                    @Nullable Map<String, Object> properties,
                                    @NonNls @NotNull String sessionId,
                                    @Nullable String contentKey,
                                    int flags,
                                    long timestamp) {
        // Null values and aggregated flags are passed to Event.create unchanged. So are strings,
        // in the next branch.
        if (value == null || Event.isAggregated(flags)) {
            return Event.create(key, value, properties, sessionId, contentKey, flags, timestamp);
        } else if (value instanceof String) {
            return Event.create(key, value, properties, sessionId, contentKey, flags, timestamp);
        } else {
            Long longValue = null;
            // Integer is widened to Long. Other numeric types, such as Double, are not converted
            // and fall through to the array check and then Event.create.
            if (value instanceof Long) {
                longValue = (Long) value;
            } else if (value instanceof Integer) {
                longValue = ((Integer) value).longValue();
            }
            if (longValue != null) {
                Event event;
                if (Event.isAggregated(flags)) {
                    event = Event.create(key, longValue, properties, sessionId, contentKey, flags, timestamp);
                } else {
                    // A numeric non-aggregated event keeps a null value and sets sum, max and min
                    // to the number with count 1. Example: 5 gives sum 5, max 5, min 5 and count
                    // 1.
                    event = Event.obtain();
                    Set<Event.Property> eventProperties = null;
                    // The property map becomes a set of Event.Property entries. A null or empty
                    // map leaves the set null.
                    if (properties != null && !properties.isEmpty()) {
                        eventProperties = new HashSet<>(properties.size());
                        for (Map.Entry<String, Object> property : properties.entrySet()) {
                            eventProperties.add(new Event.Property(property.getKey(), property.getValue()));
                        }
                    }
                    event.fill(
                            key,
                            null,
                            eventProperties,
                            longValue,
                            longValue,
                            longValue,
                            flags,
                            timestamp,
                            1,
                            sessionId,
                            contentKey,
                            null,
                            false
                    );
                }
                return event;
            }
            Class valueType = value.getClass();
            // Arrays of int, long and String become their Arrays.toString form, for example
            // int[]{1, 2} becomes "[1, 2]". Other array types are passed on unchanged.
            if (valueType.isArray()) {
                Class componentType = valueType.getComponentType();
                if (componentType == int.class) {
                    value = Arrays.toString(((int[]) value));
                } else if (componentType == long.class) {
                    value = Arrays.toString(((long[]) value));
                } else if (componentType == String.class) {
                    value = Arrays.toString(((String[]) value));
                }
            }
            return Event.create(key, value, properties, sessionId, contentKey, flags, timestamp);
        }
    }

    @Override
    public void collectEvent(@NonNls @NotNull String key,
                             @Nullable Object value,
                             @Nullable Map<String, Object> properties,
                             @NonNls @NotNull String sessionId,
                             @Nullable String contentKey,
                             int flags,
                             long timestamp) {
        // The event is built on the calling thread, so conversion cost is paid by the caller, not
        // the worker.
        Event event = createEvent(key, value, properties, sessionId, contentKey, flags, timestamp);
        pendingEvents.offer(event);
        // Debounce: each call cancels the pending collect and schedules a new one 500 ms ahead.
        // Example: calls at 0, 200 and 400 ms give a single collect at about 900 ms.
        worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500);
    }

    /**
     * Удалить все события
     */
    @Override
    public void delete() {
        // The queue is emptied at once on the calling thread, while the database file is deleted
        // later when the worker handles EVENT_STORAGE_CLEAR.
        pendingEvents.clear();
        Message message = MessageFactory.create(MessageType.EVENT_STORAGE_CLEAR, (Object) null);
        worker.getHandler().sendMessage(message);
    }

    /**
     * Удалить временные события
     *
     * @param events события
     */
    @Override
    public void removeTemporaryEvents(@NotNull List<Event> events) {
        // The list travels as message.obj. A null list makes the worker log an error and throw.
        Message message = MessageFactory.create(MessageType.EVENT_STORAGE_REMOVE_EVENTS, events);
        worker.getHandler().sendMessage(message);
    }

    /**
     * Освободить неиспользованные события.
     *
     * @param events список
     */
    @Override
    public void recycleUnusedEvents(@NotNull List<Event> events) {
        // Runs on the caller's thread, without going through the worker.
        Event.recycle(null, events);
    }

    @Override
    public void initialize() {
        // Subscribes to API_RESET and API_SHUTDOWN. Each matching message is copied to the worker,
        // where handleMessage does the actual work, and true marks it as handled.
        messageBus.register(
                Arrays.asList(
                        MessageType.API_RESET,
                        MessageType.API_SHUTDOWN
                ),
                message -> {
                    MessageType type = MessageFactory.getType(message, "EventStorage");
                    switch (type) {
                        case API_RESET:
                        case API_SHUTDOWN:
                        case API_STOP:
                            worker.getHandler().sendMessage(Message.obtain(message));
                            return true;
                        default:
                            return false;
                    }
                }
        );
    }

    /**
     * Коллекция Batch событий.
     *
     * @param data       коллекция событий
     * @param sessionId  идентификатор сессии
     * @param metadata   ключ содержимого событий
     * @param flags      флаги сообщения
     * @param timestamp  метка времени
     */
    @Override
    public void collectEventBatch(Map<String, Object> data,
                                  String sessionId,
                                  String metadata,
                                  int flags,
                                  long timestamp) {
        // Each map entry becomes its own event with no properties, using metadata as the content
        // key. The collect is rescheduled once for the whole batch instead of once per entry.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Event event = createEvent(key, value, null, sessionId, metadata, flags, timestamp);
            pendingEvents.offer(event);
        }
        worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), 500);
    }
}
