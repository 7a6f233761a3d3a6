package lanrabex.eventsdb;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds the in-memory state for one collection pass: timestamp bounds, events and properties by
 * key, and a queue.
 */
public final class EventCollectorState {
	public long firstTimestamp;
	public long lastTimestamp;

	@NonNull
	public final HashMap eventsByKey = new HashMap();
	@NonNull
	public final HashMap propertiesByKey = new HashMap();
	@NonNull
	public final LinkedList queue = new LinkedList();
}
