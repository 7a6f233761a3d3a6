/*
 * Dagger factory that builds a NotifyCore from a message dispatcher, an uncaught exception
 * handler, the core state, a rejection handler and an app config. Each get call asks every
 * provider again and returns a new NotifyCore.
 */
package lanrabex.component;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import java.util.concurrent.RejectedExecutionHandler;

import javax.inject.Provider;

import lanrabex.dispatch.MessageDispatcher;

public final class NotifyCoreFactory
        implements
        Factory<NotifyCore>
{
    public final Provider<MessageDispatcher> busProvider;

    public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;

    public final Provider<CoreState> configProvider;

    public final Provider<RejectedExecutionHandler> rejectedHandlerProvider;

    /**
     * This is a raw Provider, so its element type is not checked; NotifyCore receives it only as a
     * Lazy.
     */
    public final Provider appConfigProvider;

    public NotifyCoreFactory(Provider<MessageDispatcher> busProvider, Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider, Provider<CoreState> configProvider, Provider<RejectedExecutionHandler> rejectedHandlerProvider, Provider appConfigProvider) {
        this.busProvider = busProvider;
        this.exceptionHandlerProvider = exceptionHandlerProvider;
        this.configProvider = configProvider;
        this.rejectedHandlerProvider = rejectedHandlerProvider;
        this.appConfigProvider = appConfigProvider;
    }

    @Override
    public final NotifyCore get() {
        final MessageDispatcher bus = this.busProvider.get();
        final Thread.UncaughtExceptionHandler exceptionHandler = this.exceptionHandlerProvider.get();
        final CoreState config = this.configProvider.get();
        final RejectedExecutionHandler rejectedHandler = this.rejectedHandlerProvider.get();
        // DoubleCheck.lazy puts off the app config lookup until NotifyCore first asks for it, then
        // caches that one value for later calls.
        final Lazy appConfig = DoubleCheck.lazy(this.appConfigProvider);
        return new NotifyCore(
                bus,
                exceptionHandler,
                config,
                rejectedHandler,
                appConfig
        );
    }
}
