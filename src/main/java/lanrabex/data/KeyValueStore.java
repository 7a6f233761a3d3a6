/*
 * Contract for a string-keyed store of String, long and int values. The put methods, removeValue
 * and clear return a KeyValueStore so edits chain and then end in commit or commitSync, as
 * InstanceData does after putValue.
 */
package lanrabex.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KeyValueStore {
    @Nullable
    String getValue(@NonNull String key);

    @Nullable
    Long getLongValue(@NonNull String key, @Nullable Long defaultValue);

    @Nullable
    Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue);

    KeyValueStore putValue(@NonNull String key, @NonNull String value);

    KeyValueStore putValue(@NonNull String key, long value);

    KeyValueStore putValue(@NonNull String key, int value);

    KeyValueStore removeValue(@NonNull String key);

    void commit();

    /*
     Commit changes synchronously
     */
    void commitSync();

    KeyValueStore clear();
}
