package lanrabex.common;

import android.content.Context;

import lanrabex.component.NotifyCore;
import lanrabex.data.DelayedSettings;

/**
 * A DelayedSettings with no additions; SettingsStoreFactory builds a new one on each get.
 */
public final class SettingsStore extends DelayedSettings {
    /**
     * Adds nothing to DelayedSettings; it only gives the settings store its own type.
     */
    public SettingsStore(NotifyCore analyticsProvider, Context context) {
        super(analyticsProvider, context);
    }
}
