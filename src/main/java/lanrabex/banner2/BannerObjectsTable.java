/*
 * Persists NotifyBannerLogicData records in the key-value store under notify_banner_objects, with
 * schema version 1 kept under its own version key. Its migrate step is empty, so this table adds
 * no data conversion of its own.
 */
package lanrabex.banner2;

import lanrabex.data.KeyValueStore;
import lanrabex.data.ObjectsTable;

import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;

public final class BannerObjectsTable extends ObjectsTable<NotifyBannerLogicData> {
    public static final Integer version = 1;

    public BannerObjectsTable(KeyValueStore preferenceStore) {
        super(preferenceStore);
    }

    @Override
    public final void migrate() {
        // do nothing
    }

    @Override
    public final String getStorageKey() {
        return "notify_banner_objects";
    }

    @Override
    public final String getVersionKey() {
        return "notify_banner_objects_version";
    }

    @Override
    public final int getVersion() {
        return version;
    }

    @Override
    public final Class getDataClass() {
        return NotifyBannerLogicData.class;
    }
}
