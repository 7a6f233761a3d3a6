package lanrabex.component;

import dagger.internal.Factory;

/**
 * Binding that always yields null, so consumers must accept a null value.
 */
public final class NullFactory implements Factory<Object> {
    public final NotifyComponent component;

    public NullFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public Object get() {
        // The component provides no instance for this binding
        return null;
    }
}
