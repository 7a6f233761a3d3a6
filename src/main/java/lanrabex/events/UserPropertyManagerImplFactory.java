package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.UserPropertyManagerImpl;

/**
 * Builds the user property manager from the handler provider only.
 */
public final class UserPropertyManagerImplFactory implements Factory {
    public final Provider messageSink;
    public final Provider handler;

    public UserPropertyManagerImplFactory(Provider messageSink, Provider handler) {
        this.messageSink = messageSink;
        this.handler = handler;
    }

    @Override
    public final Object get() {
        // The lazy wrapper created here is discarded, so messageSink is never resolved.
        DoubleCheck.lazy(this.messageSink);
        return new UserPropertyManagerImpl(DoubleCheck.lazy(this.handler));
    }
}
