/*
 * Exposes the component's single RejectedTaskHandler as a RejectedExecutionHandler; it was built
 * with a reference back to the component, and every consumer receives that same instance.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.RejectedExecutionHandler;

public final class RejectedHandlerFactory implements Factory<RejectedExecutionHandler> {
    public final NotifyComponent component;

    public RejectedHandlerFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public RejectedExecutionHandler get() {
        return Preconditions.checkNotNullFromProvides(this.component.rejectedHandler);
    }
}
