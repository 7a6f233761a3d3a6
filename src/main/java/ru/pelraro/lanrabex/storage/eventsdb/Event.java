/*
 * Holds one keyed event record with its value, properties, counters and timestamps, built either
 * from database cursors or from a property map. Instances come from obtain(), which reuses objects
 * from a shared static pool, and every factory then calls fill() to overwrite the reused fields.
 * recycle() hands objects back, with the pool capped near 1000 and trimmed by trimPool once it
 * holds more than 150. equals and hashCode define a filter key: key plus flags, and also value,
 * properties and metadata unless the aggregated bit 2 is set. join merges two events with equal
 * keys by adding their counts and keeping the later data.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lanrabex.json.JsonParser;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;

import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class Event {

    /**
     * 30 s, i.e. 30,000,000,000 ns; trimPool drops entries only when the pool's head has waited at
     * least this long.
     */
    public static final long RECYCLE_AGE_NANOS = TimeUnit.SECONDS.toNanos(30);
    /**
     * FIFO shared across threads: offer appends and poll takes the head, so the head is the
     * longest-pooled object, which the age check in trimPool depends on.
     */
    public static final ConcurrentLinkedQueue<Event> pool = new ConcurrentLinkedQueue<Event>();
    /**
     * These counters feed log lines only: createdCount rises in the constructor, obtainCount on
     * each obtain call, and recycleCount on each recycle call, even when nothing gets pooled.
     */
    public static final AtomicInteger createdCount = new AtomicInteger(0);
    public static final AtomicInteger recycleCount = new AtomicInteger(0);
    public static final AtomicInteger obtainCount = new AtomicInteger(0);
    public String key;
    public String value;
    public Set<Property> properties; // nullable
    public String group;
    public String sessionId;
    public String metadata; // nullable
    public Long sumValue; // nullable
    public Long maxValue; // nullable
    public Long minValue; // nullable
    /**
     * Occurrences folded into this record: create sets 1 and join adds the other event's count.
     */
    public int count;
    /**
     * Bit 2 marks an aggregated event; bit 8 is a storage marker that fromStorageCursor clears
     * before filling.
     */
    public int flags;
    public long timestamp;
    public Boolean intervalEnd; // nullable
    public LinkedList<Long> tempIds; // nullable

    /**
     * Guards against double recycling; recycle sets it and obtain clears it, and it is volatile so
     * other threads see the change.
     */
    public volatile boolean recycled = false;
    /**
     * System.nanoTime at recycle time, or 0 while the object is in use; trimPool reads it to age
     * the pool head.
     */
    public volatile long recycledAtNanos = 0;

    public static Event obtain() {
        // Every 1000th call logs how many objects were ever constructed; for example, 40 created
        // for 1000 obtains shows that most came from the pool.
        int obtainCounter = obtainCount.incrementAndGet();
        if (obtainCounter % 1000 == 0) {
            Logger.verbose("Event", String.format(Locale.US, "total event object count: %d (from: %d)", createdCount.get(), obtainCount.get()));
        }
        // A reused object still holds its previous data, so callers must call fill before use, as
        // every factory here does.
        Event event = pool.poll();
        if (event != null) {
            event.recycled = false;
            event.recycledAtNanos = 0;
            return event;
        }
        return new Event();
    }

    public static void recycle(Event event, Collection<Event> events) {
        // At least one of event and events is required. When both are given, event is pooled and
        // then at most the first element of events.
        if (event == null && events == null) {
            throw new IllegalArgumentException();
        }

        // Size is read once and reused for the cap, the trim and the room calculation, so it does
        // not include objects added by this call.
        int size = pool.size();
        int recycleCounter = recycleCount.incrementAndGet();

        if (recycleCounter % 100 == 0) {
            Logger.verbose("Event", String.format(Locale.US, "event object pool size: %d (total recycle count: %d)", size, recycleCount.get()));
        }

        // Above 1000 pooled objects nothing is pooled and the arguments are not flagged, so they
        // can still be recycled later.
        if (size > 1000) {
            Logger.debug("Event", "peak object pool size reached");
            return;
        }

        if (event != null) {
            // Checked before anything is pooled or trimmed, so a repeat call throws and leaves the
            // pool unchanged.
            if (event.recycled) {
                throw new IllegalStateException("Can't recycle one object twice");
            }
            trimPool(size);

            event.recycled = true;
            event.recycledAtNanos = System.nanoTime();
            pool.offer(event);
        }

        if (events != null) {
            final int requestedSize;
            if (event == null) {
                requestedSize = events.size();
            } else {
                requestedSize = 1;
            }
            int maxSize = 1000;

            // Worked example: size 990 and 25 events give allowedSize 10, so the first 10 are
            // pooled, the 11th makes the loop return, and the rest stay unflagged.
            int allowedSize = requestedSize;
            if (size + allowedSize > maxSize) {
                allowedSize = maxSize - size;
            }

            trimPool(size);

            int offset = 0;
            for (Event candidate : events) {
                // The double-recycle check runs before the limit check. Objects pooled earlier in
                // this loop therefore stay pooled when a later one throws, and the first object
                // past the limit is still checked.
                if (candidate.recycled) {
                    throw new IllegalStateException("Can't recycle one object twice");
                }
                if (++offset > allowedSize) {
                    return;
                }

                candidate.recycled = true;
                candidate.recycledAtNanos = System.nanoTime();
                Event.pool.offer(candidate);
            }
        }
    }

    public static void trimPool(int size) {
        // Acts only when the snapshot size is above 150; smaller pools are never trimmed.
        if (size > 150) {
            int clearCount;

            do {
                Event oldestObject = pool.peek();
                // Only the head's age is tested. In a FIFO queue the head is the oldest entry, so
                // a young head ends the trim.
                if (oldestObject == null || System.nanoTime() - oldestObject.recycledAtNanos < RECYCLE_AGE_NANOS) {
                    break;
                }

                // Polls size - 100 + 1 objects, or stops earlier if the pool empties. With size
                // 160 the loop removes 61 and leaves 99, so the outer condition of 100 or more
                // left ends the trim. Polled objects are dropped without being flagged, whatever
                // their age.
                clearCount = size - 100;
                while (clearCount >= 0 && pool.poll() != null) {
                    clearCount--;
                }
            } while (clearCount <= 0 && pool.size() >= 100);
        }
    }

    /**
     * Direct construction skips the pool but still counts in createdCount; the fields keep their
     * defaults until fill is called.
     */
    public Event() {
        createdCount.incrementAndGet();
    }

    /**
     * Overwrites every data field, so nothing from a pooled object's earlier use leaks through.
     * group is reset to null, and an existing tempIds list is cleared and reused. The properties
     * set is stored by reference, and the recycled flags are not touched.
     */
    public final void fill(final String key,
                      final String value,
                      final Set<Property> properties,
                      final Long sumValue,
                      final Long maxValue,
                      final Long minValue,
                      final int flags,
                      final long timestamp,
                      final int count,
                      final String sessionId,
                      final String metadata,
                      final Long tempId,
                      final Boolean intervalEnd) {
        this.key = key;
        this.value = value;
        this.properties = properties;
        this.sumValue = sumValue;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.flags = flags;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.metadata = metadata;
        this.group = null;
        this.count = count;
        this.intervalEnd = intervalEnd;
        if (tempIds != null) {
            tempIds.clear();
        }
        if (tempId != null) {
            if (tempIds == null) {
                tempIds = new LinkedList<Long>();
            }
            tempIds.add(tempId);
        }
    }

    /**
     * Join this event with another event.
     * Keeps other local data.
     *
     * @param that event to join;
     */
    public final void join(final Event that) {
        // Requires equal filter keys; otherwise IllegalArgumentException is thrown below.
        if (equals(that)) {
            count += that.count;
            // Aggregated events ignore value in equals, so the newer side supplies value,
            // properties, session and metadata. On a timestamp tie, the other event wins.
            if (isAggregated(flags)) {
                if (this.timestamp <= that.timestamp) {
                    this.timestamp = that.timestamp;
                    this.value = that.value;
                    this.properties = that.properties;
                    this.sessionId = that.sessionId;
                    this.metadata = that.metadata;
                }
            } else {
                // Value, properties and metadata already match through equals, so only timestamp
                // and session move to the newer side.
                if (this.timestamp <= that.timestamp) {
                    this.timestamp = that.timestamp;
                    this.sessionId = that.sessionId;
                }

                // The other event's sum, max and min are unboxed here, so they must be non-null
                // whenever this sumValue is set. For example, sums 5 and 7 give 12, and max of 3
                // and 9 gives 9.
                if (sumValue != null) {
                    sumValue += that.sumValue;
                    maxValue = Math.max(maxValue, that.maxValue);
                    minValue = Math.min(minValue, that.minValue);
                }
            }

            //join tempIds
            if (tempIds != null && that.tempIds != null && !that.tempIds.isEmpty()) {
                // Ids are carried over only when this list exists; an event filled without a
                // tempId drops the other's ids.
                tempIds.addAll(that.tempIds);
            }
        } else {
            throw new IllegalArgumentException("Event filter key must be equal before joining");
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // filter
        final Event event = (Event) o;
        // Flags and key are always compared, and key must be non-null on this side.
        if (flags != event.flags) {
            return false;
        }
        if (!key.equals(event.key)) {
            return false;
        }

        // aggregation
        if (isAggregated(flags)) {
            // Aggregated events with equal key and flags are equal regardless of value, properties
            // or metadata.
            return true;
        }

        // Null matches only null. Session, timestamp, count and the sum fields never take part, so
        // events that differ only there can be joined.
        if (value != null ? !value.equals(event.value) : event.value != null) {
            return false;
        }
        // Set equality ignores order, so properties added in any order compare equal.
        if (properties != null ? !properties.equals(event.properties) : event.properties != null) {
            return false;
        }

        return metadata != null ? metadata.equals(event.metadata) : event.metadata == null;
    }

    @Override
    public final int hashCode() {
        // filter
        int result = key.hashCode();
        // Mirrors equals field for field so equal events hash alike; for example, aggregated key
        // "a" with flags 2 gives 97*31+2 = 3009.
        result = 31 * result + flags;

        // aggregation
        if (isAggregated(flags)) {
            return result;
        }

        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // The long form is used only when all three of sum, max and min are set.
        if (sumValue != null && maxValue != null && minValue != null) {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
                    ", sumValue='" + sumValue + '\'' +
                    ", maxValue='" + maxValue + '\'' +
                    ", minValue='" + minValue + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", metadata='" + metadata + '\'' +
                    ", timestamp=" + timestamp +
                    ", intervalEnd=" + intervalEnd +
                    ", count=" + count +
                    '}';
        } else {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", metadata='" + metadata + '\'' +
                    ", timestamp=" + timestamp +
                    ", intervalEnd=" + intervalEnd +
                    ", count=" + count +
                    '}';
        }
    }

    public static boolean isAggregated(final int flags) {
        // Tests bit 2: flags 6 (binary 110) is aggregated, while flags 8 is not.
        return (flags & 2) == 2;
    }

    // creation

    public static Event fromStorageCursor(final Cursor cursor) {
        // Column 0 is skipped here and read last as the tempId. Columns 1 to 11 hold session, key,
        // value, sum, max, min, time, count, flags, metadata and intervalEnd, in that order.
        int q = 1;
        final String sessionId = cursor.getString(q++);
        final String key = cursor.getString(q++);
        String value = cursor.getString(q++);
        // isNull is checked first so that an SQL NULL stays null in the Long instead of being read
        // as a number.
        final Long sumValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final Long maxValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final Long minValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final long time = cursor.getLong(q++);
        final int count = cursor.getInt(q++);
        int flags = cursor.getInt(q++);
        final String metadata = cursor.getString(q++);
        final Boolean intervalEnd;
        if (cursor.isNull(q)) {
            intervalEnd = null;
        } else {
            // Only 1 maps to true; any other stored number is false, and NULL stays null.
            intervalEnd = cursor.getInt(q) == 1;
        }
        final Long tempId = cursor.getLong(0);
        Set<Property> properties = null;

        // value and properties are stored together as json; the flag is not kept on the event
        if ((flags & 8) == 8) {
            // XOR clears bit 8, which is known to be set here; for example, flags 10 become 2,
            // keeping the aggregated bit.
            flags ^= 8;
            StorageValue storageValue;
            try {
                storageValue = JsonParser.fromJson(value, StorageValue.class);
            } catch (JsonParseException exc) {
                // A parse failure is logged and leaves both value and properties null, rather than
                // keeping the raw JSON as the value.
                ErrorLogger.log("JsonParser", "json parse error", exc);
                storageValue = null;
            }
            if (storageValue != null) {
                value = storageValue.value;
                properties = storageValue.properties;
            } else {
                value = null;
            }
        }

        final Event event = Event.obtain();
        event.fill(key, value, properties, sumValue, maxValue, minValue, flags, time, count, sessionId, metadata, tempId, intervalEnd);
        return event;
    }

    public static Event fromSummaryCursor(final Cursor cursor) {
        // Columns 1 to 7 hold key, value, sum, max, min, time and count; column 0 is not read.
        int q = 1;
        final String key = cursor.getString(q++);
        final String value = cursor.getString(q++);
        final Long sumValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final Long maxValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final Long minValue = cursor.isNull(q) ? null : cursor.getLong(q);
        q++;
        final long time = cursor.getLong(q++);
        final int count = cursor.getInt(q);

        final Event transientEntity = Event.obtain();
        // Flags are 0, so the event is non-aggregated; it gets no properties, session, metadata or
        // tempId, and intervalEnd is false rather than null.
        transientEntity.fill(key, value, null, sumValue, maxValue, minValue, 0, time, count, null, null, null, false);
        return transientEntity;
    }

    public static Event create(final String key,
                               final Object value,
                               final Map<String, Object> properties,
                               final String sessionId,
                               final String metadata,
                               final int flags,
                               final long timestamp) {
        final Event event = Event.obtain();

        final String eventValue;
        if (value == null) {
            eventValue = null;
        } else {
            // Values are stored in string form, so 5 and "5" yield equal events.
            eventValue = value.toString();
        }

        final Set<Property> eventProperties;
        // A null map and an empty map both give null properties, so such events compare equal.
        if (properties != null && !properties.isEmpty()) {
            eventProperties = new HashSet<Property>(properties.size());
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                // Name and value must be non-null, because Property.equals and hashCode
                // dereference both and HashSet.add calls hashCode.
                final Property prop = new Property(property.getKey(), property.getValue());
                eventProperties.add(prop);
            }
        } else {
            eventProperties = null;
        }

        // New events start with count 1, no sums, no tempId and intervalEnd false.
        event.fill(key, eventValue, eventProperties, null, null, null, flags, timestamp, 1, sessionId, metadata, null, false);
        return event;
    }

    public static final class Property implements Gsonable {

        private String name;
        private Object value;

        /**
         * Leaves name and value null; such an instance throws NullPointerException in equals or
         * hashCode.
         */
        public Property() {

        }

        public Property(@NonNull final String name, @NonNull final Object value) {
            this.name = name;
            this.value = value;
        }

        public final String getName() {
            return name;
        }

        public final Object getValue() {
            return value;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final Property property = (Property) o;
            // Value equality follows the value's own equals, so Integer 1 and Long 1 make
            // different properties.
            return name.equals(property.name) && value.equals(property.value);
        }

        @Override
        public final int hashCode() {
            int result = name.hashCode();
            result = 31 * result + value.hashCode();
            return result;
        }

        @Override
        public final String toString() {
            return "{" +
                    "name='" + name + '\'' +
                    ", value=" + value +
                    '}';
        }

    }

    /**
     * JSON shape that fromStorageCursor reads when flag 8 is set: the event value together with
     * its property set.
     */
    static final class StorageValue implements Gsonable {

        @Nullable String value;
        Set<Property> properties;

        public StorageValue() {

        }

        public StorageValue(@Nullable String value, @NonNull Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }

    }
}
