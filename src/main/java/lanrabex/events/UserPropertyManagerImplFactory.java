package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.UserPropertyManagerImpl;

/**
 * Builds the user property manager from the request factory provider only.
 */
public final class UserPropertyManagerImplFactory implements Factory {
    /**
     * Only requestFactory reaches the manager.
     */
    public final Provider requestSender;
    public final Provider requestFactory;

    public UserPropertyManagerImplFactory(Provider requestSender, Provider requestFactory) {
        this.requestSender = requestSender;
        this.requestFactory = requestFactory;
    }

    @Override
    public final Object get() {
        // The lazy wrapper created here is discarded, so requestSender is never resolved.
        DoubleCheck.lazy(this.requestSender);
        // Each call builds a new manager with its own lazy wrapper, so the request factory is
        // resolved at most once per manager.
        return new UserPropertyManagerImpl(DoubleCheck.lazy(this.requestFactory));
    }
}
