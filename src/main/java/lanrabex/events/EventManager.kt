/*
 * EventManager validates, filters and stores analytics events, tells name listeners about them,
 * and schedules their upload to the server. Both collect paths check the rate limit, validate the
 * event and drop disabled keys before handing events to SqliteEventStorage. Each stored event
 * raises uncollectedCount, and the storage's collected message lowers it again. Upload timing uses
 * the shared preference keys for the last report time and the pending immediate event. Those keys
 * drive delayed messages on the core dispatcher and a periodic alarm, and a server response
 * deletes the events it covers. initialize must run first, since it registers the message types
 * and arms the alarm.
 */
package lanrabex.events

import android.os.Message
import android.text.TextUtils
import dagger.Lazy
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import lanrabex.context.RequestSender
import lanrabex.network.RequestScheduler
import lanrabex.api.NotifyRequestFactoryImpl
import lanrabex.component.AlarmSchedulerImpl
import lanrabex.component.NotifyCore
import lanrabex.component.CoreState
import lanrabex.data.PreferenceStore
import lanrabex.data.WorkLockManager
import lanrabex.dispatch.DeliveryMode
import lanrabex.dispatch.MessageDispatcher
import lanrabex.dispatch.MessageFactory
import lanrabex.dispatch.MessageHandler
import lanrabex.dispatch.MessageType
import lanrabex.permission.ErrorLogger
import lanrabex.permission.Logger
import lanrabex.permission.RateLimiter
import ru.pelraro.lanrabex.api.NotifyApiSettings
import ru.pelraro.lanrabex.requests.EventsApiRequest
import ru.pelraro.lanrabex.storage.eventsdb.Event
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener
import ru.pelraro.lanrabex.storage.eventsdb.SqliteEventStorage
import ru.pelraro.notify.core.requests.response.ResponseBase

/**
 * Each Lazy dependency is typed as Any and cast to its concrete class at every use, so a wrong
 * binding only fails at the first call that needs it.
 */
class EventManager(
    @JvmField val eventBus: MessageDispatcher,
    val dispatcherHolder: NotifyCore,
    val sessionHolder: AppStateTracker,
    val config: CoreState,
    val alarmFactory: Lazy<Any>,
    val requestSender: Lazy<Any>,
    @JvmField val prefsProvider: Lazy<Any>,
    val storageProvider: Lazy<Any>,
    @JvmField val settingsProvider: Lazy<Any>,
    val requestFactoryProvider: Lazy<Any>,
    val lockProvider: Lazy<Any>
) : MessageHandler, EventStorage {

    /**
     * Shared by both collect paths, so single events and batches draw on one budget; events whose
     * flags mark them as aggregated skip it.
     */
    val rateLimiter = RateLimiter()
    /**
     * Maps each event key to the listeners registered for it; addListener and removeListener edit
     * it, and emitToListeners reads it.
     */
    val listeners = HandlerRegistry()
    /**
     * Events handed to storage but not yet reported back as collected; it never goes below zero,
     * and the immediate-event lock is released only when it reaches zero.
     */
    var uncollectedCount = 0
    val eventsFilter = EventsFilter()

    override fun collectEvent(key: String, value: Any?, properties: Map<String, Any?>?, metadata: String?, flags: Int) {
        // The stored timestamp is the current time converted by the API settings to server time;
        // collectEventInternal does the rest.
        collectEventInternal(key, value, properties, metadata, (settingsProvider.get() as NotifyApiSettings).convertToServerTimeStamp(System.currentTimeMillis()), flags)
    }

    override fun collectEventBatch(batch: MutableMap<String, Any?>, metadata: String?, flags: Int) {
        // Rate limiting is checked once for the whole batch, so a batch costs a single permit
        // however many entries it has.
        if (!Event.isAggregated(flags) && !rateLimiter.tryAcquire()) {
            Logger.w(TAG, "Too fast event sending detected (discard current)")
            return
        }
        // Every entry is validated before any is stored, so one bad entry rejects the whole batch;
        // a null batch counts as invalid.
        val allValid = batch?.entries?.all { (key, value) -> validateEvent(key, value, null, flags, config.debugMode) } ?: run {
            Logger.w(TAG, "Null event mapping is not allowed")
            false
        }
        // Invalid input is dropped quietly, or throws in crash mode.
        if (!allValid) {
            if (!config.crashMode) {
                return
            }
            throw RuntimeException("Not valid key, value or properties for event batch")
        }
        val currentTime = System.currentTimeMillis()
        val timestamp = (settingsProvider.get() as NotifyApiSettings).convertToServerTimeStamp(currentTime)
        // The loop walks a copy of the entries, since it removes and puts keys in the batch.
        // Listeners receive the original key and value, not the filtered ones.
        for ((key, originalValue) in batch!!.entries.toList()) {
            emitToListeners(key, originalValue, currentTime)
            // Keys the filter does not know are still collected, with a warning; only keys it maps
            // to false are dropped.
            val enabled = if (!eventsFilter.enabledKeys.containsKey(key)) {
                Logger.w("EventsFilter", "Collecting an unknown event with key %s", key)
                true
            } else {
                eventsFilter.enabledKeys.getValue(key)
            }
            if (!enabled) {
                batch.remove(key)
                continue
            }
            // The filter may rename the key; the old entry is then removed so only the renamed key
            // reaches storage.
            val (filteredKey, filteredValue) = eventsFilter.filter(key, originalValue)
            if (filteredKey == key) {
                batch[key] = filteredValue
            } else {
                batch.remove(key)
                batch[filteredKey] = filteredValue
            }
        }
        // flag 4 marks events that must be uploaded as soon as possible
        val isImmediate = (flags and 4) == 4
        // Taken after filtering, so keys removed as disabled are not added to uncollectedCount.
        val batchSize = batch.size
        // Storing the server timestamp under the immediate key makes getUploadTimeout return 10000
        // ms, and the lock stays held until the collected message drives uncollectedCount back to
        // zero.
        if (isImmediate) {
            (prefsProvider.get() as PreferenceStore).putValue(KEY_EVENTS_HAS_IMMEDIATE, timestamp).commit()
            (lockProvider.get() as WorkLockManager).acquireLock(this, false, 0)
        }
        uncollectedCount += batchSize
        // Events are tied to the session current at collection time, not at upload.
        val sessionId = sessionHolder.session.getSessionId()
        (storageProvider.get() as SqliteEventStorage).collectEventBatch(batch, sessionId, metadata, flags, timestamp)
    }

    override fun queryPermanentEvents(key: String?, value: String?, listener: EventsListener) {
        (storageProvider.get() as SqliteEventStorage).queryPermanentEvents(key, value, listener)
    }

    /**
     * Blocks the caller until storage answers through SyncEventsListener or 120000 ms pass. On a
     * timeout or interrupt it returns whatever the holder has, or an empty list, so callers cannot
     * tell a late answer from an empty store.
     */
    override fun queryTemporaryEventsSync(maxCount: Int, borders: List<Event>?): List<Event> {
        if (maxCount <= 0) throw IllegalArgumentException("Count must be greater than 0")
        val holder = EventsHolder()
        val latch = CountDownLatch(1)
        (storageProvider.get() as SqliteEventStorage).queryTemporaryEvents(maxCount, borders, SyncEventsListener(holder, latch))
        try {
            if (!latch.await(120000L, TimeUnit.MILLISECONDS)) {
                ErrorLogger.report(TAG, "Timeout to storage request expired", IllegalStateException("Timeout to storage request expired"))
            }
        } catch (e: InterruptedException) {
            Logger.e(TAG, "Failed to wait for storage", e)
        }
        return holder.events ?: ArrayList()
    }

    override fun initialize() {
        // These six types are all handleMessage acts on; registration has to come before any
        // report can be scheduled.
        val handledTypes = listOf(
            MessageType.EVENT_MANAGER_PERIODIC_REPORT, MessageType.EVENT_MANAGER_CHECK_REPORT, MessageType.EVENT_MANAGER_FIRST_REPORT,
            MessageType.EVENT_STORAGE_EVENTS_COLLECTED, MessageType.SERVER_ACTION_RESULT, MessageType.API_RESET
        )
        eventBus.register(handledTypes, this)
        Logger.d(TAG, "Check unreported events")
        (alarmFactory.get() as AlarmSchedulerImpl).createBuilder().apply {
            intent.action = MessageType.EVENT_MANAGER_PERIODIC_REPORT.name
            entrypoint = true
            setDelay(DELAY).schedule()
        }
        (storageProvider.get() as SqliteEventStorage).queryTemporaryEventsCount(StartupEventsListener(this))
    }

    override fun handleMessage(msg: Message): Boolean {
        val mode = if (config.debugMode) DeliveryMode.EXTENDED else DeliveryMode.NONE
        when (MessageFactory.getType(msg, TAG, mode)) {
            MessageType.SERVER_ACTION_RESULT -> {
                val response = MessageFactory.getPayload(msg) as ResponseBase<*>
                Logger.d(TAG, "Handle action response: %s", response)
                val request = response.request
                // Responses for other request types, or invalid ones, return false so other
                // handlers may take the message.
                if (!response.isValid || request !is EventsApiRequest) {
                    return false
                }
                val sentEvents = request.sentEvents
                Logger.d(TAG, "Uploaded events count: %s", sentEvents?.size)
                if (sentEvents != null) {
                    Logger.i(TAG, "Remove uploaded events count: %d", sentEvents.size)
                    // An upload that succeeded resets the report clock, so scheduleReport counts
                    // the next interval from now.
                    val reportTime = System.currentTimeMillis()
                    (prefsProvider.get() as PreferenceStore).putValue(KEY_EVENTS_LAST_REPORT, reportTime).commit()
                    (storageProvider.get() as SqliteEventStorage).removeTemporaryEvents(sentEvents)
                }
                val immediateTimestamp = (prefsProvider.get() as PreferenceStore).getValue(KEY_EVENTS_HAS_IMMEDIATE)
                // While an immediate event is still pending, storage is asked for the remaining
                // count, since more events may have come in during the upload.
                if (immediateTimestamp != null) {
                    Logger.d(TAG, "Check unsent events due to immediate event flag (timestamp: %s)", immediateTimestamp)
                    (storageProvider.get() as SqliteEventStorage).queryTemporaryEventsCount(ImmediateEventsListener(this))
                }
                return true
            }
            MessageType.EVENT_STORAGE_EVENTS_COLLECTED -> {
                val collectedCount = MessageFactory.getPayload(msg) as Int
                // Storage reports how many events it has written; clamping to zero keeps extra or
                // repeated reports from pushing the counter negative.
                uncollectedCount -= collectedCount
                if (uncollectedCount < 0) {
                    uncollectedCount = 0
                }
                if (config.debugMode) {
                    Logger.d(TAG, "Uncollected event count: %d", uncollectedCount)
                }
                // The lock taken for an immediate event is released only once every queued event
                // is stored, so the upload does not run before its events exist.
                if (uncollectedCount == 0 && (prefsProvider.get() as PreferenceStore).getValue(KEY_EVENTS_HAS_IMMEDIATE) != null) {
                    (lockProvider.get() as WorkLockManager).releaseLock(this)
                }
                scheduleReport()
                return true
            }
            MessageType.EVENT_MANAGER_FIRST_REPORT -> {
                // The handler's result is uploadEvents' result, so it is false when the upload
                // feature is off.
                return uploadEvents()
            }
            MessageType.EVENT_MANAGER_PERIODIC_REPORT, MessageType.EVENT_MANAGER_CHECK_REPORT -> {
                scheduleReport()
                return true
            }
            MessageType.API_RESET -> {
                Logger.d(TAG, "reset state and events")
                (alarmFactory.get() as AlarmSchedulerImpl).createBuilder().apply {
                    intent.action = MessageType.EVENT_MANAGER_PERIODIC_REPORT.name
                    cancel()
                }
                (prefsProvider.get() as PreferenceStore).removeValue(KEY_EVENTS_HAS_IMMEDIATE).removeValue(KEY_EVENTS_LAST_REPORT).commit()
                (storageProvider.get() as SqliteEventStorage).delete()
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun addListener(events: MutableList<String>, listener: EventNameListener) {
        for (key in events!!) {
            // Creates a key's list the first time it is used. Adding the same listener twice
            // stores it twice, so it is called twice per event.
            val list = listeners.listeners[key] ?: ArrayList<EventNameListener>().also { listeners.listeners[key] = it }
            @Suppress("UNCHECKED_CAST")
            (list as MutableList<EventNameListener?>).add(listener)
        }
    }

    override fun removeListener(events: MutableList<String>, listener: EventNameListener) {
        for (key in events!!) {
            // Removes one occurrence only; a key with no list, or with no such listener, logs an
            // error with a stack trace but does not throw.
            val removed = listeners.listeners[key]?.remove(listener) ?: false
            if (!removed) {
                Logger.e("EventListenersHandlerDelegate", RuntimeException(), "Trying remove listener, but listener not register with this event (%s)", key)
            }
        }
    }

    /**
     * Unlike the batch path, listeners here get the filtered key and value, and only for enabled
     * events. Listeners also see local time while storage gets the timestamp passed in.
     */
    fun collectEventInternal(key: String, value: Any?, properties: Map<String, Any?>?, metadata: String?, timestamp: Long, flags: Int) {
        if (!Event.isAggregated(flags) && !rateLimiter.tryAcquire()) {
            Logger.w(TAG, "Too fast event sending detected (discard current)")
            return
        }
        if (!validateEvent(key, value, properties, flags, config.debugMode)) {
            if (!config.crashMode) {
                return
            }
            throw RuntimeException("Not valid key, value or properties for event $key")
        }
        val enabled = if (!eventsFilter.enabledKeys.containsKey(key)) {
            Logger.w("EventsFilter", "Collecting an unknown event with key %s", key)
            true
        } else {
            eventsFilter.enabledKeys.getValue(key)
        }
        if (!enabled) {
            return
        }
        val (filteredKey, filteredValue) = eventsFilter.filter(key, value)
        emitToListeners(filteredKey, filteredValue, System.currentTimeMillis())
        val isImmediate = (flags and 4) == 4
        if (isImmediate) {
            (prefsProvider.get() as PreferenceStore).putValue(KEY_EVENTS_HAS_IMMEDIATE, timestamp).commit()
            (lockProvider.get() as WorkLockManager).acquireLock(this, false, 0)
        }
        uncollectedCount++
        (storageProvider.get() as SqliteEventStorage).collectEvent(filteredKey, filteredValue, properties, sessionHolder.session.getSessionId(), metadata, flags, timestamp)
    }

    /**
     * An upload is due 10000 ms after an immediate event. Otherwise the configured timeout is used
     * only if it is at least the default (60000 ms in debug mode, else 600000 ms). For example,
     * a configured 30000 with initialization falls back to 60000.
     */
    fun getUploadTimeout(): Long {
        if ((prefsProvider.get() as PreferenceStore).getValue(KEY_EVENTS_HAS_IMMEDIATE) != null) {
            return 10000L
        }
        val configuredTimeout = (settingsProvider.get() as NotifyApiSettings).getUploadEventsTimeout()
        val defaultTimeout = if (config.debugMode) 60000L else 600000L
        // A configured timeout only lengthens the interval. For example, 900000 in release mode is
        // used as is, while 300000 falls back to 600000.
        return if (configuredTimeout != null && configuredTimeout > 0L && configuredTimeout >= defaultTimeout) {
            configuredTimeout
        } else {
            defaultTimeout
        }
    }

    fun uploadEvents(): Boolean {
        Logger.d(TAG, "Start upload event request")
        // With the feature off, nothing is sent and the last report time stays unchanged.
        if (!(settingsProvider.get() as NotifyApiSettings).isFeatureEnabled(FEATURE_UPLOAD_EVENTS)) {
            return false
        }
        val reportTime = System.currentTimeMillis()
        (prefsProvider.get() as PreferenceStore).putValue(KEY_EVENTS_LAST_REPORT, reportTime).commit()
        RequestScheduler.schedule(TAG, requestSender.get() as RequestSender, (requestFactoryProvider.get() as NotifyRequestFactoryImpl).eventsApiRequest())
        return true
    }

    fun emitToListeners(key: String, value: Any?, timestamp: Long?) {
        val listenersList = listeners.listeners[key]
        if (listenersList != null) {
            Logger.i("EventListenersHandlerDelegate", "Emit event %s (%s) to %s listeners", key, value, listenersList.size)
            // A copy is walked so a listener may add or remove listeners during its callback
            // without breaking the loop.
            for (listener in ArrayList(listenersList)) {
                // Listeners always get a string, or null for a null value; numbers and arrays
                // arrive as their toString form.
                val stringValue = value?.toString()
                listener.handleEventWithName(key, stringValue, timestamp)
            }
        }
    }

    fun scheduleReport() {
        // No stored time means no report was ever scheduled on this instance, which is the
        // first-report branch below.
        val lastReportTime = (prefsProvider.get() as PreferenceStore).getLongValue(KEY_EVENTS_LAST_REPORT, null)
        val currentTime = System.currentTimeMillis()
        if (lastReportTime == null) {
            Logger.d(TAG, "First event report for instance scheduled")
            (prefsProvider.get() as PreferenceStore).putValue(KEY_EVENTS_LAST_REPORT, currentTime).commit()
            // The first report waits at most 20000 ms: 10000 when an immediate event is pending,
            // otherwise 20000, since the normal timeout is never below 60000.
            val firstReportTime = Math.min(20000L, getUploadTimeout())
            Logger.d(TAG, "Schedule first report in %d", firstReportTime)
            // Both pending report messages are removed first, so only one delayed report is ever
            // queued.
            dispatcherHolder.dispatcher.removeMessages(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal)
            dispatcherHolder.dispatcher.removeMessages(MessageType.EVENT_MANAGER_FIRST_REPORT.ordinal)
            if (firstReportTime == 0L) {
                uploadEvents()
            } else {
                dispatcherHolder.dispatcher.sendEmptyMessageDelayed(MessageType.EVENT_MANAGER_FIRST_REPORT.ordinal, firstReportTime)
            }
            return
        }
        val timeSinceLastReport = currentTime - lastReportTime
        val reportTime: Long
        // A negative gap means the clock moved back, and a gap over the timeout means a report is
        // overdue; both upload at once.
        if (timeSinceLastReport < 0L || timeSinceLastReport > getUploadTimeout()) {
            Logger.d(TAG, "Schedule report in %d", 0L)
            reportTime = 0L
        } else {
            // Waits out the rest of the interval: with a 600000 ms timeout and 450000 ms since the
            // last report, the next check comes in 150000 ms.
            reportTime = getUploadTimeout() - timeSinceLastReport
            Logger.d(TAG, "Schedule report in %d", reportTime)
        }
        // Only the check message is cleared here; a first-report message already queued still
        // runs.
        dispatcherHolder.dispatcher.removeMessages(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal)
        if (reportTime == 0L) {
            uploadEvents()
        } else {
            dispatcherHolder.dispatcher.sendEmptyMessageDelayed(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal, reportTime)
        }
    }

    companion object {
        private const val TAG = "EventManager"
        private const val KEY_EVENTS_HAS_IMMEDIATE = "events_has_immediate"
        private const val KEY_EVENTS_LAST_REPORT = "events_last_report"
        private const val FEATURE_UPLOAD_EVENTS = "notify_upload_events"
        private const val DELAY = 43200000L

        /**
         * Keys must be non-empty and at most 100 chars. A bad format only logs a warning, and only
         * in debug mode, so it never rejects.
         */
        fun validateEvent(key: String, value: Any?, properties: Map<String, Any?>?, flags: Int, checkKeyFormat: Boolean): Boolean {
            if (TextUtils.isEmpty(key) || key.length > 100) {
                Logger.w(TAG, "Empty or too big key: %s", key)
                return false
            }
            if (checkKeyFormat && !isAlphabeticWithSeparator(key)) {
                Logger.w(TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key)
            }
            // An event with neither value nor properties is valid, since only the key then needs
            // checking.
            if (value == null && properties == null) {
                return true
            }
            // The value and each property value are measured with the same flag-dependent limit.
            if (value != null && !checkValueSize(flags, value)) {
                return false
            }
            if (properties != null) {
                for ((_, propValue) in properties) {
                    // A null property value makes the event invalid: a stored property needs a value.
                    if (propValue == null || !checkValueSize(flags, propValue)) return false
                }
            }
            return true
        }

        // Only letters, digits and '_' are accepted
        private fun isAlphabeticWithSeparator(key: String): Boolean {
            if (TextUtils.isEmpty(key)) {
                return false
            }
            for (ch in key) {
                if (!Character.isLetterOrDigit(ch) && ch != '_') {
                    return false
                }
            }
            return true
        }

        /**
         * Numbers always pass. Strings and anything else are measured by their text length against
         * 200 chars, or 500 when flag bit 1 is set. For example, a 300-char string passes with
         * flags 1 and fails with flags 0.
         */
        fun checkValueSize(flags: Int, value: Any): Boolean {
            if (value is Number) {
                return true
            }
            if (value is String) {
                val maxLength = if ((flags and 1) == 1) 500 else 200
                if (value.length <= maxLength) {
                    return true
                }
                Logger.w(TAG, "Too big value: %s", value)
                return false
            }
            // Int, long and String arrays are measured by their Arrays.toString form, so
            // intArrayOf(1, 2) counts as "[1, 2]", six chars; other arrays and objects use
            // toString.
            val valueString: String = if (value::class.java.isArray) {
                val componentType = value::class.java.componentType
                when (componentType) {
                    Int::class.javaPrimitiveType -> java.util.Arrays.toString(value as IntArray)
                    Long::class.javaPrimitiveType -> java.util.Arrays.toString(value as LongArray)
                    String::class.java -> java.util.Arrays.toString(value as Array<String>)
                    else -> value.toString()
                }
            } else {
                value.toString()
            }
            if (valueString.length <= if ((flags and 1) == 1) 500 else 200) {
                return true
            }
            Logger.w(TAG, "Too big value: %s", valueString)
            return false
        }
    }
}
