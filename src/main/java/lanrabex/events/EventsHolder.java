/*
 * Mutable holder for a list of stored events; the list starts out null.
 */
package lanrabex.events;

import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public final class EventsHolder {
    public List<Event> events;
}
