package lanrabex.events;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.api.ApiRequestFactory;
import lanrabex.api.NotifyRequestFactoryImplFactory;
import lanrabex.banner.InAppManagerFactory;
import lanrabex.banner.NotifyBannerManagerFactory;
import lanrabex.banner.NotifyManagerImplFactory;
import lanrabex.banner.NotifyPushManagerFactory;
import lanrabex.logic.BaseNotifyLogic;
import lanrabex.common.ChannelIdProviderFactory;
import lanrabex.common.ChannelSetupFactory;
import lanrabex.common.CacheReaderFactory;
import lanrabex.component.NotifyCore;
import lanrabex.component.AppComponent;
import lanrabex.component.ContextFactory;
import lanrabex.component.ContextHolderFactory;
import lanrabex.component.EmptyBase;
import lanrabex.component.NetworkManagerFactory;
import lanrabex.component.NotifyComponent;
import lanrabex.component.NullFactory;
import lanrabex.component.PlatformManagerFactory;
import lanrabex.component.ReferrerClientsFactory;
import lanrabex.component.StoreFactory;
import lanrabex.component.SyncConfigFactory;
import lanrabex.component.UncaughtHandlerFactory;
import lanrabex.context.ContextProvider;
import lanrabex.context.ContextProviderFactory;
import lanrabex.data.ContextBoundFactory;
import lanrabex.eventsdb.EventDbHelperFactory;
import lanrabex.eventsdb.EventsDbFactory;
import lanrabex.gcm.GcmRegistrarFactory;
import lanrabex.gcm.GcmServiceFactory;
import lanrabex.image.ImageDownloadManager;
import lanrabex.image.ImageDownloadManagerFactory;
import lanrabex.factory.AlternateLogicStateFactory;
import lanrabex.factory.DefaultLogicStateFactory;
import lanrabex.factory.StatefulLogicStateFactory;
import lanrabex.sender.SenderHelper;
import lanrabex.sender.SenderHelperModule;
import lanrabex.state.NotificationManagerFactory;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotifyApiComponent;

/**
 * The dependency graph for the notify API. Bindings that are part of dependency cycles are created
 * as DelegateFactory placeholders and bound later in initialize.
 */
public final class NotifyApiComponentImpl implements NotifyApiComponent {
    public final AppComponent appComponentProvider;
    public final NotifyComponent notifyModule;
    /**
     * The component is passed to factories through selfInstanceFactory, so they can reach it.
     */
    public final NotifyApiComponentImpl self = this;
    public BusProvider busProvider;
    public EventSinkProvider eventSinkProvider;
    public ContextHolderFactory contextHolderFactory;
    public ContextFactory contextFactoryFactory;
    public Provider channelSetupProvider;
    public StoreFactory storeFactoryFromComponent;
    public Provider channelIdProvider;
    public SessionIdGeneratorProvider platformProvider;
    public DelegateFactory appStateTrackerDelegate;
    public AlarmManagerProvider intentProcessor;
    public Provider networkManagerProvider;
    public LockProvider lockManager;
    public LocationProvider locationProvider;
    public PlatformManagerFactory platformManagerFactory;
    public Provider gcmRegistrar;
    public DelegateFactory eventDispatcherDecorator;
    public DelegateFactory contextProviderDelegate;
    public DelegateFactory requestFactory;
    public Provider notifyService;
    public Provider notifyServiceProvider;
    public Provider eventStorage;
    public Provider gcmService;
    public Factory selfInstanceFactory;
    public Provider pushManager;
    public Provider inAppManager;
    public Provider notifyManager;
    public Provider imageDownloadManagerProvider;
    public Provider deviceInfoProvider;
    public Provider componentCallbacksProvider;
    public SenderHelper senderHelper;
    public Provider apiProvider;
    public Provider logicStateProvider;

    public NotifyApiComponentImpl(NotifyComponent notifyModule, AppComponent appComponentProvider) {
        this.appComponentProvider = appComponentProvider;
        this.notifyModule = notifyModule;
        initialize(notifyModule, appComponentProvider);
    }

    @Override
    public final NotificationApi get() {
        return (NotificationApi) this.apiProvider.get();
    }

    @Override
    public final void inject(BaseNotifyLogic baseNotifyLogic) {
        baseNotifyLogic.statisticsProvider = DoubleCheck.lazy(this.eventDispatcherDecorator);
        baseNotifyLogic.dispatcherProvider = DoubleCheck.lazy(this.eventSinkProvider);
        baseNotifyLogic.eventQueueProvider = DoubleCheck.lazy(this.busProvider);
    }

    @Override
    public final void inject(AlternateLogicStateFactory alternateLogicStateFactory) {
        alternateLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        // The core is fetched straight from the component rather than through eventSinkProvider,
        // with the same null check.
        alternateLogicStateFactory.analytics = (NotifyCore) Preconditions.checkNotNullFromComponent(this.appComponentProvider.get());
        alternateLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventDispatcherDecorator);
        alternateLogicStateFactory.appStateTracker = DoubleCheck.lazy(this.appStateTrackerDelegate);
        alternateLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        alternateLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        alternateLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        alternateLogicStateFactory.contextProvider = (ContextProvider) this.contextProviderDelegate.get();
        alternateLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        alternateLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    @Override
    public final void inject(StatefulLogicStateFactory statefulLogicStateFactory) {
        statefulLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        statefulLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        statefulLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventDispatcherDecorator);
        statefulLogicStateFactory.logicState = DoubleCheck.lazy(this.logicStateProvider);
        statefulLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        statefulLogicStateFactory.alarmManager = DoubleCheck.lazy(this.intentProcessor);
        statefulLogicStateFactory.appStateTracker = (AppStateTracker) this.appStateTrackerDelegate.get();
        statefulLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        statefulLogicStateFactory.contextProvider = (ContextProvider) this.contextProviderDelegate.get();
        statefulLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        statefulLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    @Override
    public final void inject(DefaultLogicStateFactory defaultLogicStateFactory) {
        defaultLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        defaultLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventDispatcherDecorator);
        defaultLogicStateFactory.appStateTracker = DoubleCheck.lazy(this.appStateTrackerDelegate);
        defaultLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        defaultLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        defaultLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        defaultLogicStateFactory.contextProvider = (ContextProvider) this.contextProviderDelegate.get();
        defaultLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        defaultLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    @Override
    public final void inject(EmptyBase emptyBase) {
        // EmptyBase has no members, so there is nothing to inject.
    }

    /**
     * Order matters. Every binding a factory receives must already be assigned, which is why
     * cyclic ones start as empty DelegateFactory instances. Every delegate must have
     * setDelegatedProvider called exactly once before any get().
     */
    public final void initialize(NotifyComponent notifyModuleProvider, AppComponent appComponentProvider) {
        this.busProvider = new BusProvider(appComponentProvider);
        this.eventSinkProvider = new EventSinkProvider(appComponentProvider);
        this.contextHolderFactory = new ContextHolderFactory(notifyModuleProvider);
        this.contextFactoryFactory = new ContextFactory(notifyModuleProvider);
        // Factories wrapped in DoubleCheck.provider are scoped, meaning one instance per
        // component. The unwrapped providers ask the component on every get().
        this.channelSetupProvider = DoubleCheck.provider(new ChannelSetupFactory(this.eventSinkProvider, this.contextFactoryFactory));
        this.storeFactoryFromComponent = new StoreFactory(notifyModuleProvider);
        this.channelIdProvider = DoubleCheck.provider(new ChannelIdProviderFactory(this.contextFactoryFactory, this.channelSetupProvider, this.storeFactoryFromComponent));
        this.platformProvider = new SessionIdGeneratorProvider(appComponentProvider);
        // The app state tracker and the event manager depend on each other, so the tracker starts
        // as a placeholder.
        this.appStateTrackerDelegate = new DelegateFactory();
        this.lockManager = new LockProvider(appComponentProvider);
        SyncConfigFactory syncConfigFactory = new SyncConfigFactory(notifyModuleProvider);
        NullFactory nullFactoryInstance = new NullFactory(notifyModuleProvider);
        this.networkManagerProvider = DoubleCheck.provider(new NetworkManagerFactory(this.contextFactoryFactory, this.busProvider, syncConfigFactory, nullFactoryInstance));
        this.intentProcessor = new AlarmManagerProvider(appComponentProvider);
        this.locationProvider = new LocationProvider(appComponentProvider);
        this.platformManagerFactory = new PlatformManagerFactory(notifyModuleProvider);
        this.gcmRegistrar = DoubleCheck.provider(new GcmRegistrarFactory(this.contextFactoryFactory, this.busProvider, this.platformManagerFactory, this.channelSetupProvider));
        // The event manager, context provider and request factory are placeholders because the
        // notify service and the request factory feed back into them.
        this.eventDispatcherDecorator = new DelegateFactory();
        this.contextProviderDelegate = new DelegateFactory();
        this.requestFactory = new DelegateFactory();
        // Positional arguments. This ten-argument order must match NotifyServiceFactory's
        // constructor, which reads them as bus, analytics, sim reader, location and so on, so any
        // reordering silently rewires the service.
        this.notifyService = DoubleCheck.provider(new NotifyServiceFactory(this.busProvider, this.eventSinkProvider, this.eventDispatcherDecorator, this.channelIdProvider, this.intentProcessor, this.contextProviderDelegate, this.requestFactory, this.channelSetupProvider, this.contextFactoryFactory, this.gcmRegistrar));
        this.notifyServiceProvider = DoubleCheck.provider(new CacheReaderFactory(this.channelIdProvider));
        SimCardReaderProvider simCardReaderProvider = new SimCardReaderProvider(appComponentProvider);
        // Binds the request factory delegate. It depends on notifyService, which was itself built
        // with the still-unbound delegate.
        this.requestFactory.setDelegatedProvider(DoubleCheck.provider(new NotifyRequestFactoryImplFactory(this.storeFactoryFromComponent, this.channelIdProvider, this.locationProvider, this.gcmRegistrar, this.notifyService, this.eventDispatcherDecorator, this.notifyServiceProvider, simCardReaderProvider, this.networkManagerProvider, this.contextHolderFactory, this.platformManagerFactory)));
        Provider eventsDbProvider = DoubleCheck.provider(new EventDbHelperFactory(this.contextFactoryFactory));
        UncaughtHandlerFactory uncaughtHandlerFactory = new UncaughtHandlerFactory(notifyModuleProvider);
        // Event storage needs notifyService and must be created before the event manager delegate
        // that consumes it is bound.
        this.eventStorage = DoubleCheck.provider(new EventsDbFactory(this.contextFactoryFactory, eventsDbProvider, uncaughtHandlerFactory, this.contextHolderFactory, this.busProvider, this.notifyService));
        // Binds the event manager after eventStorage exists. The tracker, context provider and
        // request factory it takes may still be unbound at this point; they only need binding
        // before the first get().
        this.eventDispatcherDecorator.setDelegatedProvider(DoubleCheck.provider(new EventManagerFactory(this.busProvider, this.eventSinkProvider, this.appStateTrackerDelegate, this.contextHolderFactory, this.intentProcessor, this.contextProviderDelegate, this.channelSetupProvider, this.eventStorage, this.notifyService, this.requestFactory, this.lockManager)));
        // The tracker takes eventDispatcherDecorator, which closes the cycle with the event
        // manager bound just above.
        this.appStateTrackerDelegate.setDelegatedProvider(DoubleCheck.provider(new AppStateTrackerFactory(this.eventSinkProvider, this.busProvider, this.platformProvider, this.eventDispatcherDecorator)));
        this.contextProviderDelegate.setDelegatedProvider(DoubleCheck.provider(new ContextProviderFactory(this.eventSinkProvider, this.networkManagerProvider, this.channelSetupProvider, this.busProvider, this.lockManager, this.requestFactory)));
        this.gcmService = DoubleCheck.provider(new GcmServiceFactory(this.busProvider, this.storeFactoryFromComponent, this.eventDispatcherDecorator, this.channelIdProvider, this.notifyService, this.contextProviderDelegate, this.requestFactory));
        // Lets the banner, push and in-app managers call back into this component.
        this.selfInstanceFactory = InstanceFactory.create(this.self);
        this.pushManager = DoubleCheck.provider(new NotifyPushManagerFactory(this.busProvider, this.channelSetupProvider, this.contextHolderFactory, this.selfInstanceFactory, this.eventDispatcherDecorator));
        this.inAppManager = DoubleCheck.provider(new InAppManagerFactory(this.busProvider, this.contextProviderDelegate, this.requestFactory, this.notifyService, this.eventDispatcherDecorator, this.appStateTrackerDelegate, this.contextHolderFactory, this.channelSetupProvider, this.selfInstanceFactory));
        Provider messageDispatcherProvider = DoubleCheck.provider(new NotifyBannerManagerFactory(this.busProvider, this.contextProviderDelegate, this.requestFactory, this.notifyService, this.eventDispatcherDecorator, this.contextHolderFactory, this.channelSetupProvider, this.selfInstanceFactory));
        this.notifyManager = DoubleCheck.provider(new NotifyManagerImplFactory(this.pushManager, this.inAppManager, messageDispatcherProvider));
        this.imageDownloadManagerProvider = DoubleCheck.provider(new ImageDownloadManagerFactory(this.contextProviderDelegate, this.requestFactory, this.busProvider, this.notifyServiceProvider, this.eventSinkProvider, this.contextFactoryFactory, this.eventDispatcherDecorator));
        this.deviceInfoProvider = DoubleCheck.provider(new ContextBoundFactory(this.contextFactoryFactory));
        this.componentCallbacksProvider = DoubleCheck.provider(new ComponentCallbacksListenerFactory(this.busProvider, this.contextFactoryFactory, this.eventDispatcherDecorator));
        ReferrerClientsFactory referrerClientsFactory = new ReferrerClientsFactory(notifyModuleProvider);
        this.senderHelper = new SenderHelper(this.contextFactoryFactory, this.notifyService, this.busProvider, referrerClientsFactory);
        Provider messageSinkProvider = DoubleCheck.provider(new NotificationApiFactory(this.contextProviderDelegate, this.requestFactory));
        this.apiProvider = DoubleCheck.provider(new ApiFactory(this.busProvider, this.eventSinkProvider, this.contextHolderFactory, this.channelIdProvider, this.appStateTrackerDelegate, this.contextProviderDelegate, this.eventDispatcherDecorator, this.notifyService, this.gcmRegistrar, this.eventStorage, this.gcmService, this.networkManagerProvider, this.notifyManager, this.imageDownloadManagerProvider, this.deviceInfoProvider, this.componentCallbacksProvider, this.senderHelper, messageSinkProvider));
        // The logic state provider uses a singleton module instance, scoped here.
        Provider requestFactoryProvider = DoubleCheck.provider(SenderHelperModule.INSTANCE);
        this.logicStateProvider = DoubleCheck.provider(new NotificationManagerFactory(this.contextFactoryFactory, this.busProvider, this.eventSinkProvider, requestFactoryProvider));
    }
}
