/*
 * Wires the notification API's object graph. initialize builds every provider once, in dependency
 * order, from the AppComponent (through null-checking adapters) and from the NotifyComponent
 * module. Most services are wrapped in DoubleCheck.provider so each exists once per component.
 * Four DelegateFactory placeholders stand in for services that depend on each other and are bound
 * later in initialize. get() returns the cached API object, and the inject methods fill fields of
 * logic objects, resolving some dependencies at once and wrapping the rest as lazies.
 */
package lanrabex.events;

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
import lanrabex.common.ApplicationEnvironmentImplFactory;
import lanrabex.common.SettingsStoreFactory;
import lanrabex.common.CacheReaderFactory;
import lanrabex.component.AppComponent;
import lanrabex.component.ContextFactory;
import lanrabex.component.ContextHolderFactory;
import lanrabex.component.EmptyBase;
import lanrabex.component.NetworkManagerFactory;
import lanrabex.component.NotifyComponent;
import lanrabex.component.NullFactory;
import lanrabex.component.PlatformManagerFactory;
import lanrabex.component.ReferrerClientsFactory;
import lanrabex.component.AppConfigFactory;
import lanrabex.component.SyncConfigFactory;
import lanrabex.component.UncaughtHandlerFactory;
import lanrabex.context.RequestSender;
import lanrabex.context.RequestSenderFactory;
import lanrabex.data.ContextBoundFactory;
import lanrabex.eventsdb.EventDbHelperFactory;
import lanrabex.eventsdb.EventsDbFactory;
import lanrabex.gcm.GcmRegistrarFactory;
import lanrabex.gcm.GcmServiceFactory;
import lanrabex.image.ImageDownloadManager;
import lanrabex.image.ImageDownloadManagerFactory;
import lanrabex.factory.InAppLogicStateFactory;
import lanrabex.factory.BannerLogicStateFactory;
import lanrabex.factory.PushLogicStateFactory;
import lanrabex.sender.SenderHelper;
import lanrabex.sender.SenderHelperModule;
import lanrabex.state.NotificationBarManagerFactory;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotifyApiComponent;

public final class NotifyApiComponentImpl implements NotifyApiComponent {
    /**
     * Kept for injections that read the core straight from the component instead of through an
     * adapter.
     */
    public final AppComponent appComponentProvider;
    /**
     * Its contextHolder.appContext is read on every inject call that sets a context, and a null
     * there throws.
     */
    public final NotifyComponent notifyModule;
    /**
     * Same object as this; handed to InstanceFactory so that manager factories can receive the
     * component itself.
     */
    public final NotifyApiComponentImpl self = this;
    public BusProvider busProvider;
    public NotifyCoreProvider notifyCoreProvider;
    public ContextHolderFactory contextHolderFactory;
    public ContextFactory contextFactoryFactory;
    public Provider channelSetupProvider;
    public AppConfigFactory storeFactoryFromComponent;
    public Provider channelIdProvider;
    public SessionIdGeneratorProvider sessionIdGeneratorProvider;
    /**
     * Each DelegateFactory field stays unbound until its setDelegatedProvider call in initialize.
     * A get() on an unbound one throws IllegalStateException, and binding one twice also throws.
     */
    public DelegateFactory appStateTrackerDelegate;
    public AlarmManagerProvider alarmManagerProvider;
    public Provider networkManagerProvider;
    public LockProvider lockManager;
    public LocationProvider locationProvider;
    public PlatformManagerFactory platformManagerFactory;
    public Provider gcmRegistrar;
    public DelegateFactory eventManagerDelegate;
    public DelegateFactory requestSenderDelegate;
    public DelegateFactory requestFactory;
    public Provider notifyService;
    public Provider cacheReaderProvider;
    public Provider eventStorage;
    public Provider gcmService;
    public Factory selfInstanceFactory;
    public Provider pushManager;
    public Provider inAppManager;
    public Provider notifyManager;
    public Provider imageDownloadManagerProvider;
    public Provider trackingNameHolderProvider;
    public Provider componentCallbacksProvider;
    public SenderHelper senderHelper;
    public Provider apiProvider;
    public Provider notificationBarManagerProvider;

    /**
     * Fields are assigned first because initialize reads only its parameters, while the inject
     * methods later rely on these fields.
     */
    public NotifyApiComponentImpl(NotifyComponent notifyModule, AppComponent appComponentProvider) {
        this.appComponentProvider = appComponentProvider;
        this.notifyModule = notifyModule;
        initialize(notifyModule, appComponentProvider);
    }

    /**
     * apiProvider is a DoubleCheck, so the first call builds the API and its dependencies and
     * every later call returns that same object.
     */
    @Override
    public final NotificationApi get() {
        return (NotificationApi) this.apiProvider.get();
    }

    /**
     * Only lazies are stored, so this injection resolves nothing; each service is built on its
     * first get().
     */
    @Override
    public final void inject(BaseNotifyLogic baseNotifyLogic) {
        baseNotifyLogic.statisticsProvider = DoubleCheck.lazy(this.eventManagerDelegate);
        baseNotifyLogic.dispatcherProvider = DoubleCheck.lazy(this.notifyCoreProvider);
        baseNotifyLogic.eventQueueProvider = DoubleCheck.lazy(this.busProvider);
    }

    /**
     * The core, image download manager, context, request sender and request factory are resolved
     * during injection, so this call builds them if they don't exist yet; the rest stay lazy.
     */
    @Override
    public final void inject(InAppLogicStateFactory alternateLogicStateFactory) {
        alternateLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        // The core is fetched straight from the component rather than through notifyCoreProvider,
        // with the same null check.
        alternateLogicStateFactory.core = Preconditions.checkNotNullFromComponent(this.appComponentProvider.get());
        alternateLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventManagerDelegate);
        alternateLogicStateFactory.appStateTracker = DoubleCheck.lazy(this.appStateTrackerDelegate);
        alternateLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        alternateLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        alternateLogicStateFactory.context = Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        alternateLogicStateFactory.requestSender = (RequestSender) this.requestSenderDelegate.get();
        alternateLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        alternateLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    /**
     * Unlike the other two state factories, this one resolves the app state tracker eagerly, gets
     * lazy notification bar and alarm managers, and receives no core.
     */
    @Override
    public final void inject(PushLogicStateFactory statefulLogicStateFactory) {
        statefulLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        statefulLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        statefulLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventManagerDelegate);
        statefulLogicStateFactory.notificationManager = DoubleCheck.lazy(this.notificationBarManagerProvider);
        statefulLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        statefulLogicStateFactory.alarmManager = DoubleCheck.lazy(this.alarmManagerProvider);
        statefulLogicStateFactory.appStateTracker = (AppStateTracker) this.appStateTrackerDelegate.get();
        statefulLogicStateFactory.context = Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        statefulLogicStateFactory.requestSender = (RequestSender) this.requestSenderDelegate.get();
        statefulLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        statefulLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    /**
     * Same wiring as the in-app factory, minus the core.
     */
    @Override
    public final void inject(BannerLogicStateFactory defaultLogicStateFactory) {
        defaultLogicStateFactory.busProvider = DoubleCheck.lazy(this.busProvider);
        defaultLogicStateFactory.eventManager = DoubleCheck.lazy(this.eventManagerDelegate);
        defaultLogicStateFactory.appStateTracker = DoubleCheck.lazy(this.appStateTrackerDelegate);
        defaultLogicStateFactory.imageDownloadManager = (ImageDownloadManager) this.imageDownloadManagerProvider.get();
        defaultLogicStateFactory.notifyService = DoubleCheck.lazy(this.notifyService);
        defaultLogicStateFactory.context = Preconditions.checkNotNullFromProvides(this.notifyModule.contextHolder.appContext);
        defaultLogicStateFactory.requestSender = (RequestSender) this.requestSenderDelegate.get();
        defaultLogicStateFactory.requestFactory = (ApiRequestFactory) this.requestFactory.get();
        defaultLogicStateFactory.networkManager = DoubleCheck.lazy(this.networkManagerProvider);
    }

    @Override
    public final void inject(EmptyBase emptyBase) {
        // EmptyBase has no members, so there is nothing to inject.
    }

    /**
     * Order matters: each factory is constructed from fields assigned above it, so moving a line
     * above the assignment of a field it reads passes a null provider. Cycles are broken by
     * creating the DelegateFactory placeholders first and binding them only after the factories
     * that need them hold a reference.
     */
    public final void initialize(NotifyComponent notifyModuleProvider, AppComponent appComponentProvider) {
        // These adapters don't cache; each get() asks the AppComponent again.
        this.busProvider = new BusProvider(appComponentProvider);
        this.notifyCoreProvider = new NotifyCoreProvider(appComponentProvider);
        this.contextHolderFactory = new ContextHolderFactory(notifyModuleProvider);
        this.contextFactoryFactory = new ContextFactory(notifyModuleProvider);
        // Cached for the component's lifetime and shared by most services below.
        this.channelSetupProvider = DoubleCheck.provider(new SettingsStoreFactory(this.notifyCoreProvider, this.contextFactoryFactory));
        this.storeFactoryFromComponent = new AppConfigFactory(notifyModuleProvider);
        this.channelIdProvider = DoubleCheck.provider(new ApplicationEnvironmentImplFactory(this.contextFactoryFactory, this.channelSetupProvider, this.storeFactoryFromComponent));
        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(appComponentProvider);
        this.appStateTrackerDelegate = new DelegateFactory();
        this.lockManager = new LockProvider(appComponentProvider);
        // Local factories, used only by the network manager.
        SyncConfigFactory syncConfigFactory = new SyncConfigFactory(notifyModuleProvider);
        NullFactory nullFactoryInstance = new NullFactory(notifyModuleProvider);
        // A single network manager, shared by the request factory, the request sender, the API and
        // the logic state factories.
        this.networkManagerProvider = DoubleCheck.provider(new NetworkManagerFactory(this.contextFactoryFactory, this.busProvider, syncConfigFactory, nullFactoryInstance));
        this.alarmManagerProvider = new AlarmManagerProvider(appComponentProvider);
        this.locationProvider = new LocationProvider(appComponentProvider);
        this.platformManagerFactory = new PlatformManagerFactory(notifyModuleProvider);
        // Cached registrar, later fed to ApiSettingsImplFactory as its push token client and to
        // the request factory.
        this.gcmRegistrar = DoubleCheck.provider(new GcmRegistrarFactory(this.contextFactoryFactory, this.busProvider, this.platformManagerFactory, this.channelSetupProvider));
        this.eventManagerDelegate = new DelegateFactory();
        this.requestSenderDelegate = new DelegateFactory();
        this.requestFactory = new DelegateFactory();
        // Positional arguments. This ten-argument order must match ApiSettingsImplFactory's
        // constructor, which reads them as bus, analytics, event manager, broadcaster and so on,
        // so any reordering silently rewires the service.
        this.notifyService = DoubleCheck.provider(new ApiSettingsImplFactory(this.busProvider, this.notifyCoreProvider, this.eventManagerDelegate, this.channelIdProvider, this.alarmManagerProvider, this.requestSenderDelegate, this.requestFactory, this.channelSetupProvider, this.contextFactoryFactory, this.gcmRegistrar));
        // notifyService is already usable although three of its inputs are unbound, because
        // ApiSettingsImplFactory itself only wraps them in lazies.
        this.cacheReaderProvider = DoubleCheck.provider(new CacheReaderFactory(this.channelIdProvider));
        SimCardReaderProvider simCardReaderProvider = new SimCardReaderProvider(appComponentProvider);
        // Binds the request factory placeholder. Its inputs include eventManagerDelegate, which is
        // still unbound here, so nothing may resolve this chain until the event manager is bound
        // below.
        this.requestFactory.setDelegatedProvider(DoubleCheck.provider(new NotifyRequestFactoryImplFactory(this.storeFactoryFromComponent, this.channelIdProvider, this.locationProvider, this.gcmRegistrar, this.notifyService, this.eventManagerDelegate, this.cacheReaderProvider, simCardReaderProvider, this.networkManagerProvider, this.contextHolderFactory, this.platformManagerFactory)));
        // Local helper provider, used only by the event storage.
        Provider eventsDbProvider = DoubleCheck.provider(new EventDbHelperFactory(this.contextFactoryFactory));
        UncaughtHandlerFactory uncaughtHandlerFactory = new UncaughtHandlerFactory(notifyModuleProvider);
        this.eventStorage = DoubleCheck.provider(new EventsDbFactory(this.contextFactoryFactory, eventsDbProvider, uncaughtHandlerFactory, this.contextHolderFactory, this.busProvider, this.notifyService));
        // The event manager and the app state tracker take each other's delegate. The event
        // manager also takes requestSenderDelegate, which is bound just below.
        this.eventManagerDelegate.setDelegatedProvider(DoubleCheck.provider(new EventManagerFactory(this.busProvider, this.notifyCoreProvider, this.appStateTrackerDelegate, this.contextHolderFactory, this.alarmManagerProvider, this.requestSenderDelegate, this.channelSetupProvider, this.eventStorage, this.notifyService, this.requestFactory, this.lockManager)));
        // The tracker takes eventManagerDelegate, which closes the cycle with the event
        // manager bound just above.
        this.appStateTrackerDelegate.setDelegatedProvider(DoubleCheck.provider(new AppStateTrackerFactory(this.notifyCoreProvider, this.busProvider, this.sessionIdGeneratorProvider, this.eventManagerDelegate)));
        // The last placeholder is bound; from here every DelegateFactory get() can succeed.
        this.requestSenderDelegate.setDelegatedProvider(DoubleCheck.provider(new RequestSenderFactory(this.notifyCoreProvider, this.networkManagerProvider, this.channelSetupProvider, this.busProvider, this.lockManager, this.requestFactory)));
        this.gcmService = DoubleCheck.provider(new GcmServiceFactory(this.busProvider, this.storeFactoryFromComponent, this.eventManagerDelegate, this.channelIdProvider, this.notifyService, this.requestSenderDelegate, this.requestFactory));
        // InstanceFactory always returns this one component; it is given to the push, in-app and
        // banner manager factories.
        this.selfInstanceFactory = InstanceFactory.create(this.self);
        this.pushManager = DoubleCheck.provider(new NotifyPushManagerFactory(this.busProvider, this.channelSetupProvider, this.contextHolderFactory, this.selfInstanceFactory, this.eventManagerDelegate));
        this.inAppManager = DoubleCheck.provider(new InAppManagerFactory(this.busProvider, this.requestSenderDelegate, this.requestFactory, this.notifyService, this.eventManagerDelegate, this.appStateTrackerDelegate, this.contextHolderFactory, this.channelSetupProvider, this.selfInstanceFactory));
        // Kept local because only the combined notify manager uses it.
        Provider bannerManagerProvider = DoubleCheck.provider(new NotifyBannerManagerFactory(this.busProvider, this.requestSenderDelegate, this.requestFactory, this.notifyService, this.eventManagerDelegate, this.contextHolderFactory, this.channelSetupProvider, this.selfInstanceFactory));
        this.notifyManager = DoubleCheck.provider(new NotifyManagerImplFactory(this.pushManager, this.inAppManager, bannerManagerProvider));
        this.imageDownloadManagerProvider = DoubleCheck.provider(new ImageDownloadManagerFactory(this.requestSenderDelegate, this.requestFactory, this.busProvider, this.cacheReaderProvider, this.notifyCoreProvider, this.contextFactoryFactory, this.eventManagerDelegate));
        this.trackingNameHolderProvider = DoubleCheck.provider(new ContextBoundFactory(this.contextFactoryFactory));
        this.componentCallbacksProvider = DoubleCheck.provider(new ComponentCallbacksListenerFactory(this.busProvider, this.contextFactoryFactory, this.eventManagerDelegate));
        ReferrerClientsFactory referrerClientsFactory = new ReferrerClientsFactory(notifyModuleProvider);
        // Not wrapped in DoubleCheck, unlike its neighbours, and passed to ApiFactory as is.
        this.senderHelper = new SenderHelper(this.contextFactoryFactory, this.notifyService, this.busProvider, referrerClientsFactory);
        Provider userPropertyManagerProvider = DoubleCheck.provider(new UserPropertyManagerImplFactory(this.requestSenderDelegate, this.requestFactory));
        // Eighteen positional inputs, so their order must match ApiFactory's constructor; built
        // only after all of them exist.
        this.apiProvider = DoubleCheck.provider(new ApiFactory(this.busProvider, this.notifyCoreProvider, this.contextHolderFactory, this.channelIdProvider, this.appStateTrackerDelegate, this.requestSenderDelegate, this.eventManagerDelegate, this.notifyService, this.gcmRegistrar, this.eventStorage, this.gcmService, this.networkManagerProvider, this.notifyManager, this.imageDownloadManagerProvider, this.trackingNameHolderProvider, this.componentCallbacksProvider, this.senderHelper, userPropertyManagerProvider));
        // Wraps SenderHelperModule.INSTANCE in DoubleCheck; used only by the notification bar
        // manager.
        Provider requestFactoryProvider = DoubleCheck.provider(SenderHelperModule.INSTANCE);
        // Assigned last; PushLogicStateFactory injection reads it only through a lazy.
        this.notificationBarManagerProvider = DoubleCheck.provider(new NotificationBarManagerFactory(this.contextFactoryFactory, this.busProvider, this.notifyCoreProvider, requestFactoryProvider));
    }
}
