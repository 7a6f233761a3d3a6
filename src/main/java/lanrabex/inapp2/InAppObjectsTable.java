/*
 * Persists NotifyInAppLogicData records in the key-value store under notify_inapp_objects, with
 * schema version 2 recorded under a separate version key. Migration is a no-op in this table.
 */
package lanrabex.inapp2;

import lanrabex.data.KeyValueStore;
import lanrabex.data.ObjectsTable;

import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public final class InAppObjectsTable extends ObjectsTable<NotifyInAppLogicData> {
    public static final Integer version = 2;

    public InAppObjectsTable(KeyValueStore preferenceStore) {
        super(preferenceStore);
    }

    @Override
    public final void migrate() {  }

    @Override
    public final String getStorageKey() {
        return "notify_inapp_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_inapp_objects_version";
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final Class getDataClass() {
        return NotifyInAppLogicData.class;
    }
}
