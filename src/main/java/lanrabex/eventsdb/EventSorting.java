/*
 * Pairs a shared timestamp comparator with a per-instance map whose lookups depend on Event's
 * equals and hashCode.
 */
package lanrabex.eventsdb;

import androidx.annotation.NonNull;

import java.util.HashMap;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public final class EventSorting {
	@NonNull
	public static final EventOrderComparator defaultOrder = new EventOrderComparator();
	@NonNull
	public final HashMap<Event, Event> eventsByKey = new HashMap<>();
}
