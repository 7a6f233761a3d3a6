/*
 * Boolean preference writer over a key-value store, with a static table of defaults for ten
 * notification settings.
 */
package lanrabex.events;

import java.util.HashMap;

import lanrabex.component.PreferenceBooleanWriter;
import lanrabex.data.KeyValueStore;

public final class DefaultSettings extends PreferenceBooleanWriter {
    /**
     * Nine keys default to true; only notify_restrict_background_optimization defaults to false.
     * The raw map is static and mutable, so a change to it is seen by every instance.
     */
    public static final HashMap defaults = new HashMap();

    static {
        Boolean trueValue = Boolean.TRUE;
        defaults.put("notify_upload_events", trueValue);
        defaults.put("notify_save_events", trueValue);
        defaults.put("notify_use_aggregation", trueValue);
        defaults.put("notify_keep_activity", trueValue);
        defaults.put("notify_keep_toast", trueValue);
        defaults.put("notify_restore_content", trueValue);
        defaults.put("notify_device_id_tracking", trueValue);
        defaults.put("notify_use_inapp", trueValue);
        defaults.put("notify_use_banner", trueValue);
        defaults.put("notify_restrict_background_optimization", Boolean.FALSE);
    }

    public DefaultSettings(KeyValueStore settingsStorage) {
        super(settingsStorage);
    }
}
