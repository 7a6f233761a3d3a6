/*
 * Supplies the component's CoreUncaughtHandler as a Thread.UncaughtExceptionHandler; it is the one
 * instance created in the component constructor, which passes the component into it.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UncaughtHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
    public final NotifyComponent component;

    public UncaughtHandlerFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public Thread.UncaughtExceptionHandler get() {
        return Preconditions.checkNotNullFromProvides(this.component.uncaughtHandler);
    }
}
