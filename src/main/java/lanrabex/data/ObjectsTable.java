package lanrabex.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import lanrabex.json.JsonParser;

/**
 * Objects kept by key in one JSON entry of a key-value store, with the table's version beside it.
 * The stored entry is read once: later loads keep the objects already in memory, so callers may
 * hold on to them and see every change they make.
 */
public abstract class ObjectsTable<T extends KeyedTimestamp> {

    public final KeyValueStore store;
    /**
     * Null until loaded.
     */
    public HashMap<String, T> items;

    public ObjectsTable(KeyValueStore store) {
        this.store = store;
    }

    /**
     * Called from load before the stored entry is read, and only when the stored version differs.
     */
    public abstract void migrate();

    public abstract String getStorageKey();

    public abstract String getVersionKey();

    public abstract int getVersion();

    public abstract Class getDataClass();

    /**
     * Reads the stored objects unless they are already loaded. A stored table of another version
     * is migrated first.
     */
    @SuppressWarnings("unchecked")
    public final void load() {
        if (items != null) {
            return;
        }
        Integer storedVersion = store.getIntegerValue(getVersionKey(), null);
        // With no stored version, the entry is read without migrating.
        if (storedVersion != null && storedVersion != getVersion()) {
            migrate();
        }
        items = new HashMap<>();
        String json = store.getValue(getStorageKey());
        if (json != null) {
            JsonObject stored = JsonParser.fromJson(json, JsonObject.class);
            // Each value is parsed on its own into getDataClass().
            for (Map.Entry<String, JsonElement> entry : stored.entrySet()) {
                items.put(entry.getKey(), (T) JsonParser.fromJson(entry.getValue().toString(), getDataClass()));
            }
        }
    }

    public final void persist() {
        load();
        // The whole table and its current version go out in one commit, so they are stored
        // together.
        store.putValue(getStorageKey(), JsonParser.toJson(items))
                .putValue(getVersionKey(), getVersion())
                .commit();
    }

    public final void put(String key, T item) {
        load();
        items.put(key, item);
        persist();
    }

    /**
     * Returns the removed object, or null when the key was not stored.
     */
    public final T remove(String key) {
        load();
        T removed = items.remove(key);
        // Nothing is written when the key was absent.
        if (removed != null) {
            persist();
        }
        return removed;
    }
}
