/*
 * Contract for the event store. Callers record single events, or maps of values, against a session
 * id with flags, metadata and a timestamp. They later count, read, drop or recycle temporary
 * events and read permanent ones filtered by key and value. Every method returns void, so query
 * results come back through the EventsListener argument; initialize comes from Initializable.
 */
package lanrabex.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.component.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventsStorage extends Initializable {
	void removeTemporaryEvents(@NonNull List<Event> events);

	void recycleUnusedEvents(@NonNull List<Event> events);

	void collectEvent(
			@NonNull String key,
			@Nullable Object value,
			@Nullable Map<String, Object> properties,
			@NonNull String sessionId,
			@Nullable String metadata,
			int flags,
			long timestamp
	);

	void collectEventBatch(
			@NonNull Map<String, Object> values,
			@NonNull String sessionId,
			@Nullable String metadata,
			int flags,
			long timestamp
	);

	void queryTemporaryEventsCount(@NonNull EventsListener listener);

	void queryTemporaryEvents(
			int limit,
			@Nullable List<Event> events,
			@NonNull EventsListener listener
	);

	void queryPermanentEvents(
			@Nullable String key,
			@Nullable String value,
			@NonNull EventsListener listener
	);

	void delete();

	@Override
	void initialize();
}
