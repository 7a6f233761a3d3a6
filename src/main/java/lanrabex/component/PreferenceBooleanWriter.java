/*
 * Wraps a KeyValueStore for Boolean writes. A null value returns early, so whatever the key
 * already holds stays unchanged.
 */
package lanrabex.component;

import lanrabex.data.KeyValueStore;

public abstract class PreferenceBooleanWriter {

    public final KeyValueStore store;

    public PreferenceBooleanWriter(KeyValueStore store) {
        this.store = store;
    }

    // булево значение сохраняется как 1/0
    public final void putBoolean(String key, Boolean value) {
        if (value == null) {
            return;
        }
        store.putValue(key, value ? 1 : 0);
    }
}
