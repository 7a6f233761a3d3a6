/*
 * Returns the single CoreState instance the component created in its constructor, so every
 * consumer shares the same holder object.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextHolderFactory implements Factory<CoreState> {
    public final NotifyComponent component;

    public ContextHolderFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public CoreState get() {
        return Preconditions.checkNotNullFromProvides(this.component.contextHolder);
    }
}
