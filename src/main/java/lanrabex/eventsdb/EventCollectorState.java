package lanrabex.eventsdb;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedList;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

/**
 * Holds the in-memory state for one collection pass: timestamp bounds, session ids, aggregated
 * events, and a queue.
 */
public final class EventCollectorState {
	public long firstTimestamp;
	public long lastTimestamp;

	@NonNull
	public final HashMap<String, String> sessions = new HashMap<>();
	@NonNull
	public final HashMap<Event, Event> aggregatedEvents = new HashMap<>();
	@NonNull
	public final LinkedList<Event> queue = new LinkedList<>();
}
