/*
 * Adapts the app component's alarm scheduler to a javax.inject Provider; each get() asks the
 * component again and throws NullPointerException if it returns null.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AlarmScheduler;
import lanrabex.component.AppComponent;

public final class AlarmManagerProvider implements Provider<AlarmScheduler> {
    public final AppComponent component;

    public AlarmManagerProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final AlarmScheduler get() {
        return Preconditions.checkNotNullFromComponent(this.component.getAlarmManager());
    }
}
