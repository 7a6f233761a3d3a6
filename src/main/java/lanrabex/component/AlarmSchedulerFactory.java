/*
 * Supplies a new AlarmSchedulerImpl on every get() call, reading the Context and NetworkSettings
 * from the two stored providers at that moment.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmSchedulerFactory implements Factory {

    public final Provider contextProvider;
    public final Provider settingsProvider;

    public AlarmSchedulerFactory(Provider contextProvider, SyncConfigFactory settingsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public final Object get() {
        // A provider that yields some other type fails here with a ClassCastException.
        return new AlarmSchedulerImpl((Context) contextProvider.get(), (NetworkSettings) settingsProvider.get());
    }
}
