/*
 * Builds a fresh DefaultSettings on every get call from whatever the settings object's preferences
 * yield at that moment.
 */
package lanrabex.events;

import javax.inject.Provider;

public final class DefaultSettingsProvider implements Provider {
    @Override
    public final Object get() {
        return new DefaultSettings(settings.preferences.get());
    }

    public final ApiSettingsImpl settings;

    public DefaultSettingsProvider(ApiSettingsImpl settings) {
        this.settings = settings;
    }
}
