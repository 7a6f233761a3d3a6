package lanrabex.events;

import java.util.List;

/**
 * Mutable holder for an events list; the field has no initial value, so it starts as null.
 */
public final class EventsHolder {
    public List events;
}
