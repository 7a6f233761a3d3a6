package lanrabex.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store on the named SharedPreferences. Values are kept as strings. Changes wait in
 * memory until commit, and reads see them meanwhile, so a value can be read back before a delayed
 * commit has written it.
 */
public class PreferenceStore implements KeyValueStore {

    /**
     * Marks a pending removal.
     */
    private static final Object REMOVED = new Object();

    public final SharedPreferences preferences;
    private final Map<String, Object> pending = new HashMap<>();
    /**
     * True from clear until the next commit. While set, it hides every stored value not put since.
     */
    private boolean cleared = false;

    public PreferenceStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public synchronized String getValue(@NonNull String key) {
        // Pending changes, removals included, win over the stored file.
        if (pending.containsKey(key)) {
            final Object value = pending.get(key);
            return value == REMOVED ? null : (String) value;
        }
        return cleared ? null : preferences.getString(key, null);
    }

    @Nullable
    @Override
    public Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        final String value = getValue(key);
        // A stored string that is not a number throws NumberFormatException.
        return value == null ? defaultValue : Long.valueOf(value);
    }

    @Nullable
    @Override
    public Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue) {
        final String value = getValue(key);
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    @Override
    public synchronized KeyValueStore putValue(@NonNull String key, @NonNull String value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public KeyValueStore putValue(@NonNull String key, long value) {
        return putValue(key, String.valueOf(value));
    }

    @Override
    public KeyValueStore putValue(@NonNull String key, int value) {
        return putValue(key, String.valueOf(value));
    }

    @Override
    public synchronized KeyValueStore removeValue(@NonNull String key) {
        pending.put(key, REMOVED);
        return this;
    }

    @Override
    public synchronized KeyValueStore clear() {
        pending.clear();
        cleared = true;
        return this;
    }

    /**
     * Writes the pending changes; the file is written in the background.
     */
    @Override
    public synchronized void commit() {
        edit().apply();
    }

    /**
     * Writes the pending changes and waits for the file.
     */
    @Override
    public synchronized void commitSync() {
        edit().commit();
    }

    private SharedPreferences.Editor edit() {
        final SharedPreferences.Editor editor = preferences.edit();
        // The editor applies clear before the puts and removes, whatever order they were called
        // in.
        if (cleared) {
            editor.clear();
        }
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            if (entry.getValue() == REMOVED) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        // Reset before the file is written. Reads then go to the preferences, which already hold
        // the applied values.
        pending.clear();
        cleared = false;
        return editor;
    }
}
