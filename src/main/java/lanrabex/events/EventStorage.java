/*
 * Contract for an initializable event store. Single events or batches are collected with metadata
 * and flags. Permanent events are queried asynchronously through an EventsListener, and temporary
 * events are read synchronously up to a limit with optional border events. Name listeners are
 * added or removed for lists of event types.
 */
package lanrabex.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.component.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventStorage extends Initializable {
    void collectEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, ?> optionalFields, @Nullable String metadata, int eventFlags);

    void collectEventBatch(@NonNull Map<String, Object> events, @Nullable String metadata, int eventFlags);

    void queryPermanentEvents(@Nullable String key, @Nullable String value, @NonNull EventsListener listener);

    @NonNull
    List<Event> queryTemporaryEventsSync(int limit, @Nullable List<Event> borders);

    void addListener(@NonNull List<String> eventTypes, @NonNull EventNameListener listener);

    void removeListener(@NonNull List<String> eventTypes, @NonNull EventNameListener listener);

    @Override
    void initialize();
}
