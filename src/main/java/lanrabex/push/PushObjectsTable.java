/*
 * Persists NotifyPushLogicData records under the key notify_objects, with schema version 4 stored
 * under notify_objects_version. The empty migrate means no conversion happens in this table.
 */
package lanrabex.push;

import lanrabex.data.KeyValueStore;
import lanrabex.data.ObjectsTable;

import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class PushObjectsTable extends ObjectsTable<NotifyPushLogicData> {
    public static final Integer version = 4;

    public PushObjectsTable(KeyValueStore preferenceStore) {
        super(preferenceStore);
    }

    @Override
    public final void migrate() { }

    @Override
    public final String getStorageKey() {
        return "notify_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_objects_version";
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final Class getDataClass() {
        return NotifyPushLogicData.class;
    }
}
