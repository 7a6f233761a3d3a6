/*
 * Hands out the application context stored in the component's CoreState; Dagger's
 * checkNotNullFromProvides throws NullPointerException when that context is null.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
    public final NotifyComponent component;

    public ContextFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public Context get() {
        return Preconditions.checkNotNullFromProvides(component.contextHolder.appContext);
    }
}
