package lanrabex.component;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import lanrabex.data.LastKnownLocationProvider;
import lanrabex.data.LocationProvider;
import lanrabex.data.LockManager;
import lanrabex.data.WorkLockManagerFactory;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.RouterFactory;
import lanrabex.permission.SessionIdGenerator;
import lanrabex.simcard.SimCardDataProvider;
import lanrabex.simcard.SimCardReader;

/**
 * The application-level graph built from a NotifyComponent. The core and the bus are scoped, one
 * each per component; the bus reaches the core through a DelegateFactory, because the core is
 * built with the bus.
 */
public final class AppComponentImpl implements AppComponent {
    public final ContextFactory contextFactory;
    public final Provider busProvider;
    public final Provider<NotifyCore> coreProvider;
    public final AlarmSchedulerFactory alarmSchedulerFactory;
    public final WorkLockManagerFactory lockManagerFactory;
    public final SessionIdGenerator sessionIdGenerator;

    public AppComponentImpl(NotifyComponent component) {
        this.contextFactory = new ContextFactory(component);
        // The bus needs the core and the core needs the bus. The router gets an empty delegate
        // that is filled in below.
        DelegateFactory<NotifyCore> coreDelegate = new DelegateFactory<>();
        this.busProvider = DoubleCheck.provider(new RouterFactory(coreDelegate));
        // DoubleCheck.provider keeps one core per component, and the core is given the scoped bus
        // provider, so the core and the router share one bus.
        this.coreProvider = DoubleCheck.provider(new NotifyCoreFactory(this.busProvider, new UncaughtHandlerFactory(component), new ContextHolderFactory(component), new RejectedHandlerFactory(component), new AppConfigFactory(component)));
        // Until this line, resolving the core through the delegate throws; the constructor sets it
        // before any caller can reach the bus.
        coreDelegate.setDelegatedProvider(this.coreProvider);
        this.alarmSchedulerFactory = new AlarmSchedulerFactory(this.contextFactory, new SyncConfigFactory(component));
        this.lockManagerFactory = new WorkLockManagerFactory(this.contextFactory);
        // One session id generator per component, created eagerly.
        this.sessionIdGenerator = new SessionIdGenerator();
    }

    @Override
    public final NotifyCore get() {
        return this.coreProvider.get();
    }

    /**
     * Unlike the core and the bus, the SIM card reader, the location provider, the alarm scheduler
     * and the lock manager are built anew on each call.
     */
    @Override
    public final SimCardDataProvider getSimCardReader() {
        return new SimCardReader(this.contextFactory.get());
    }

    @Override
    public final LocationProvider getLocation() {
        return new LastKnownLocationProvider(this.contextFactory.get());
    }

    @Override
    public final AlarmScheduler getAlarmManager() {
        return (AlarmScheduler) this.alarmSchedulerFactory.get();
    }

    @Override
    public final SessionIdGenerator getSessionIdGenerator() {
        return this.sessionIdGenerator;
    }

    @Override
    public final MessageDispatcher getBus() {
        return (MessageDispatcher) this.busProvider.get();
    }

    @Override
    public final LockManager getLock() {
        return (LockManager) this.lockManagerFactory.get();
    }
}
