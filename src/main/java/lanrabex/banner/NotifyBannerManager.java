/*
 * Routes dispatcher messages about notify banners, but only while the "notify_use_banner" feature
 * is enabled. Fetch triggers (explicit, app open, FETCH_CONTENT push) go through
 * requestBannerUpdate, which sends the known banner ids and timestamps to the server. Banner
 * messages from GCM or from a NotifyBannerResponse go through handleGcmBanner, which writes
 * storage and then builds a live logic in initBanner. Per-banner events go to one logic by key,
 * broadcast events to every logic. needInstanceSecretRetry links a deferred fetch to the later
 * InstanceApiResponse that resumes it.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lanrabex.banner2.BannerObjectsTable;
import lanrabex.component.CoreState;
import lanrabex.context.RequestSender;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventStorage;
import lanrabex.common.MessageFilter;
import lanrabex.common.MessageReceiver;
import lanrabex.logic.NotifyBannerLogic;
import lanrabex.api.NotifyRequestFactoryImpl;
import lanrabex.network.RequestScheduler;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Keeps one live NotifyBannerLogic per banner key in "banners", mirrored by persisted
 * NotifyBannerLogicData in bannerStorage. Adding or removing a banner must touch both, or a
 * restart will resurrect or lose banners.
 */
public final class NotifyBannerManager implements MessageHandler {
    /**
     * Wraps the injected KeyValueStore; callers call load() before reading items so they see the
     * stored state.
     */
    public final BannerObjectsTable bannerStorage;
    public final MessageDispatcher eventBus;
    /**
     * The Lazy fields are resolved with get() at each use rather than in the constructor.
     */
    public final Lazy apiProvider;
    public final Lazy requestSender;
    public final Lazy settingsProvider;
    public final Lazy analyticsProvider;
    public final CoreState coreState;
    public final NotifyApiComponent apiComponent;
    /**
     * Raw map from NotifyBannerLogicData.getKey() to its NotifyBannerLogic; every dispatch and
     * fetch reads from it.
     */
    public final HashMap banners = new HashMap();
    // Set when a banner fetch waits for the instance secret to be sent first.
    public boolean needInstanceSecretRetry = false;

    /**
     * Only stores dependencies and wraps storage; no banners are loaded or initialized here.
     */
    public NotifyBannerManager(
            MessageDispatcher eventBus,
            Lazy requestSender,
            Lazy apiProvider,
            Lazy settingsProvider,
            Lazy analyticsProvider,
            CoreState coreState,
            KeyValueStore storage,
            NotifyApiComponent apiComponent) {
        this.eventBus = eventBus;
        this.requestSender = requestSender;
        this.apiProvider = apiProvider;
        this.settingsProvider = settingsProvider;
        this.coreState = coreState;
        this.bannerStorage = new BannerObjectsTable(storage);
        this.apiComponent = apiComponent;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public final boolean handleMessage(Message message) {
        String tag = "NotifyBannerManager";
        // In debugMode the type is read with EXTENDED delivery mode instead of NONE.
        MessageType type = MessageFactory.getType(message, tag, coreState.debugMode ? DeliveryMode.EXTENDED : DeliveryMode.NONE);
        // The feature check runs before the switch, so while it is off every message, removals
        // included, is reported unhandled.
        if (!((NotifyApiSettings)settingsProvider.get()).isFeatureEnabled("notify_use_banner")) {
            Logger.debug("NotifyBannerManager", "Disable banner. Stop handleMessage " + type.name());
            return false;
        }
        switch (type) {
            case NOTIFY_BANNER_FETCH_DATA:
                this.requestBannerUpdate();
                return true;
            case APP_STATE_TRACKER_APP_OPENED:
                // An app open triggers a fetch only when the settings say one is due; otherwise
                // the message is left unhandled.
                if (((NotifyApiSettings)settingsProvider.get()).shouldFetchBanner()) {
                    this.requestBannerUpdate();
                    return true;
                } else {
                    return false;
                }
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage notifyMessage = (NotifyGcmMessage)MessageFactory.getPayload(message);
                Logger.debug(tag, "handle message %s", notifyMessage);
                ru.pelraro.lanrabex.gcm.MessageType gcmType;

                // Unsupported push content throws here and is reported as unhandled instead of
                // failing the whole handler.
                try {
                    gcmType = notifyMessage.requireType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    Logger.warning(tag, "This type %s is not supported", notifyMessage);
                    return false;
                }

                if (gcmType == ru.pelraro.lanrabex.gcm.MessageType.BANNER) {
                    this.handleGcmBanner(notifyMessage);
                    return true;
                }

                // A FETCH_CONTENT push carries no banner itself; it only starts a full fetch.
                if (gcmType == ru.pelraro.lanrabex.gcm.MessageType.FETCH_CONTENT) {
                    this.requestBannerUpdate();
                    return true;
                }

                return false;
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE:
                // Iterates a copy because removeBanner deletes from banners, which would break a
                // live iterator. A user change or a bad signature drops every banner from memory
                // and storage.
                Iterator logicIterator = (new ArrayList(this.banners.values())).iterator();

                while(logicIterator.hasNext()) {
                    NotifyBannerLogic notify = (NotifyBannerLogic)logicIterator.next();
                    this.removeBanner(notify.logicData.getMessage());
                }

                return true;
            case NOTIFY_BANNER_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
                return this.dispatchToAllLogics(message);
            case SERVER_ACTION_RESULT:
                ResponseBase result = (ResponseBase)MessageFactory.getPayload(message);
                boolean handled = false;
                // Only a valid NotifyBannerResponse with a non-null list counts as handled; an
                // empty list is still handled.
                if (result instanceof NotifyBannerResponse && result.isValid()) {
                    NotifyBannerResponse response = (NotifyBannerResponse)result;
                    if (response.getBannerMessages() != null) {
                        Iterator bannerIterator = response.getBannerMessages().iterator();

                        while(bannerIterator.hasNext()) {
                            NotifyGcmMessage bannerMessage = (NotifyGcmMessage)bannerIterator.next();
                            this.handleGcmBanner(bannerMessage);
                        }

                        handled = true;
                    }
                }

                if (!handled) {
                    if (result instanceof InstanceApiResponse) {
                        // The flag is cleared before retrying so requestBannerUpdate can set it
                        // again if the secret is still pending.
                        if (this.needInstanceSecretRetry) {
                            this.needInstanceSecretRetry = false;
                            this.requestBannerUpdate();
                        }

                        return true;
                    }

                    return false;
                }

                return true;
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                // These two types carry the banner key as the whole payload; the state types below
                // carry it at payload index 0.
                return this.dispatchToBanner(message, (String)MessageFactory.getPayload(message));
            case NOTIFY_STATE_DELAYED_MESSAGE:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_MANAGER_REQUEST_DATA:
                return this.dispatchToBanner(message, (String)MessageFactory.getPayload(message, 0));
            case NOTIFY_MANAGER_ICON_ACTION:
                Bundle extras = (Bundle)MessageFactory.getPayload(message);
                // Icon actions carry the key inside a Bundle under "notification_id".
                return this.dispatchToBanner(message, extras.getString("notification_id"));
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String bannerKey = (String)MessageFactory.getPayload(message);
                BannerObjectsTable storage = bannerStorage;
                // Storage is reloaded so the membership check below reflects what is persisted
                // now.
                storage.load();

                NotifyBannerLogicData storedData = storage.items.get(bannerKey);

                NotifyBannerLogic logic = (NotifyBannerLogic)this.banners.get(bannerKey);
                // Re-persists the live data only when the banner is both stored and in memory, so
                // a banner removed meanwhile is not written back.
                if (storedData != null && logic != null) {
                    this.bannerStorage.put(bannerKey, (NotifyBannerLogicData)logic.logicData);
                    return true;
                }

                return false;
            case NOTIFY_MANAGER_BANNER_SHOW:
                // Payload 0 receives the result; payload 1 chooses among the landed banners.
                MessageReceiver receiver = (MessageReceiver)MessageFactory.getPayload(message, 0);
                MessageFilter filter = (MessageFilter)MessageFactory.getPayload(message, 1);
                List landedBanners = new LinkedList();
                Iterator landedIterator = this.banners.values().iterator();

                while(landedIterator.hasNext()) {
                    NotifyBannerLogic l = (NotifyBannerLogic)landedIterator.next();
                    NotifyBannerLogicData data = (NotifyBannerLogicData)l.logicData;
                    if (data.getState() == NotifyLogicStateEnum.LANDED) {
                        landedBanners.add(data.getMessage());
                    }
                }

                // Only LANDED banners are offered; the view's filter picks the one to show.
                receiver.onReceive(filter.doFilter(landedBanners));
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns false when no banners exist; otherwise the AND of every logic's result. For example,
     * results true, false, true give false. A logic that throws is logged and leaves the result
     * unchanged. It iterates a copy, so changes to banners during dispatch don't break the loop.
     */
    public final boolean dispatchToAllLogics(Message message) {
        if (this.banners.isEmpty()) {
            return false;
        } else {
            boolean success = true;
            Iterator iterator = (new LinkedList(this.banners.values())).iterator();

            while(iterator.hasNext()) {
                NotifyBannerLogic logic = (NotifyBannerLogic)iterator.next();

                try {
                    success &= logic.handleMessage(message);
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    ErrorLogger.logError("NotifyBannerManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
                }
            }

            return success;
        }
    }

    /**
     * Returns false for a null or empty id, an unknown key or a logic that throws; otherwise the
     * logic's own answer.
     */
    public final boolean dispatchToBanner(Message message, String bannerId) {
        if (!TextUtils.isEmpty(bannerId)) {
            NotifyBannerLogic logic = (NotifyBannerLogic)this.banners.get(bannerId);
            if (logic == null) {
                Logger.debug("NotifyBannerManager", "Notification with id %s not found", bannerId);
                return false;
            } else {
                try {
                    return logic.handleMessage(message);
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    ErrorLogger.logError("NotifyBannerManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public final void initBanner(NotifyBannerLogicData bannerData) {
        try {
            // The map entry is added before initialize(), so a failure in initialize leaves an
            // entry that the catch below must remove.
            NotifyBannerLogic logic = new NotifyBannerLogic(bannerData, apiComponent);
            this.banners.put(bannerData.getKey(), logic);
            logic.initialize();
        } catch (Exception error) {
            // Any failure, construction included, is logged, counted as an "Invalid" analytics
            // event and undone in both map and storage.
            ErrorLogger.logError("NotifyBannerManager", error, "Failed to init notify banner logic %s (%s)", bannerData.getKey(), bannerData.getMessage().getMetadataJson());
            ((EventStorage)this.analyticsProvider.get()).collectEvent("NotifyMessageErrorType", "Invalid", null, bannerData.getMessage().getMetadataJson(), 1);
            String bannerID = bannerData.getKey();
            // Storage is cleared even when the logic never reached the map.
            this.banners.remove(bannerID);
            if (this.bannerStorage.remove(bannerID) != null) {
                Logger.debug("NotifyBannerManager", "banner with id %s removed", bannerID);
            }
        }
    }

    public final void handleGcmBanner(NotifyGcmMessage message) {
        // A deleted flag turns the message into a removal; nothing is stored for it.
        if (message.isDeleted()) {
            this.removeBanner(message);
        } else {
            long timestamp = message.getTimestamp();
            // A zero timestamp is replaced with the current time before the logic data is built
            // from the message.
            if (timestamp == 0L) {
                message.setTimestamp(System.currentTimeMillis());
            }

            NotifyBannerLogicData bannerData = new NotifyBannerLogicData(message);
            BannerObjectsTable storage = this.bannerStorage;
            String bannerKey = bannerData.getKey();
            storage.load();

            // A key already in storage means an update: the old logic is told to remove itself and
            // "Updated" is recorded; otherwise "Received".
            if (storage.items.containsKey(bannerKey)) {
                this.eventBus.post(MessageFactory.create(MessageType.NOTIFY_BANNER_REMOVE, bannerData.getKey()));
                ((EventStorage)this.analyticsProvider.get()).collectEvent("BannerStatus", "Updated", null, message.getMetadataJson(), 1);
            } else {
                ((EventStorage)this.analyticsProvider.get()).collectEvent("BannerStatus", "Received", null, message.getMetadataJson(), 1);
            }

            // Storage is written before initBanner, which then replaces any existing map entry for
            // the same key.
            this.bannerStorage.put(bannerData.getKey(), bannerData);
            this.initBanner(bannerData);
        }
    }

    public final void removeBanner(NotifyGcmMessage message) {
        Logger.debug("NotifyBannerManager", "Handle remove banner %s", message.getNotifyId());
        String bannerId = message.getNotifyId();
        boolean removed = false;
        // Storage is cleared only when a live logic existed, so a stored banner without a logic
        // stays stored, and no event or analytics is sent.
        if (this.banners.remove(bannerId) != null) {
            this.bannerStorage.remove(bannerId);
            Logger.debug("NotifyBannerManager", "banner with id %s removed", bannerId);
            removed = true;
        }

        if (removed) {
            this.eventBus.post(MessageFactory.create(MessageType.NOTIFY_BANNER_REMOVE, message.getNotifyId()));
            ((EventStorage)this.analyticsProvider.get()).collectEvent("BannerStatus", "Removed", null, message.getMetadataJson(), 1);
        }
    }

    /**
     * Fetching is deferred while the instance secret is unsent: the flag is set and a settings
     * update is posted, and a later InstanceApiResponse restarts the fetch.
     */
    public final void requestBannerUpdate() {
        Logger.debug("NotifyBannerManager", "Handle request update banner");
        if (((NotifyApiSettings)this.settingsProvider.get()).needToSendInstanceSecret()) {
            this.needInstanceSecretRetry = true;
            this.eventBus.post(MessageFactory.create(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object)null));
            Logger.info("NotifyBannerManager", "Instance secret need to send. When instance secret send, retry fetch");
        } else {
            // A fetch needs a user id whose first element is non-empty; otherwise it is only
            // logged.
            if (((NotifyApiSettings)this.settingsProvider.get()).getUserId() != null && !TextUtils.isEmpty(((NotifyApiSettings)this.settingsProvider.get()).getUserId().first)) {
                List requestTimestamps = new ArrayList(this.banners.size());
                Iterator iterator = this.banners.values().iterator();

                // The outer loop runs exactly once; it returns after scheduling the request.
                while(true) {
                    while(iterator.hasNext()) {
                        NotifyBannerLogic simpleLogic = (NotifyBannerLogic)iterator.next();
                        NotifyGcmMessage message = simpleLogic.logicData.getMessage();
                        NotifyGcmMessage.Banner banner = message.getBanner();
                        // A logic whose message has no Banner is logged and left out of the
                        // request, not removed.
                        if (banner == null) {
                            ErrorLogger.logError("NotifyBannerManager", new IllegalArgumentException(), "Not found Banner in Banner message %s", message.getNotifyId());
                        } else {
                            requestTimestamps.add(new RequestTimestamp(message.getNotifyId(), banner.getTimestamp()));
                        }
                    }

                    ((NotifyApiSettings)this.settingsProvider.get()).markLastFetchBanner();
                    Logger.debug("NotifyBannerManager", "Request banner data with banners: %s");
                    RequestScheduler.schedule("NotifyBannerManager", (RequestSender)this.requestSender.get(), ((NotifyRequestFactoryImpl)this.apiProvider.get()).bannerApiRequest(requestTimestamps));
                    return;
                }
            } else {
                Logger.debug("NotifyBannerManager", "Can't execute update banner without userid!");
            }
        }
    }
}
