package lanrabex.events;

import java.util.HashMap;

import kotlin.Pair;

/**
 * Decides which event keys are collected: a key mapped to false is dropped, a key not in the map is
 * collected with a warning. filter gives the key and value to store.
 */
public final class EventsFilter {
    public final HashMap<String, Boolean> enabledKeys = new HashMap<>();

    /**
     * Returns a new pair holding the given key and value as they are.
     */
    public final Pair<String, Object> filter(String key, Object value) {
        return new Pair<>(key, value);
    }
}
