/*
 * Base for logic states: each subclass handles events and picks the next state, while the shared
 * helpers here read the stored message, the feature settings and the network through lazy
 * dependencies. getBackgroundPriority and buildDebugProps derive values from those dependencies,
 * and collectLandingUrls gathers image URLs from whichever in-app, banner or notification payload
 * matches the message type.
 */
package lanrabex.state;

import android.app.ActivityManager;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrabex.dispatch.MessageType;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class LogicState {

    public final NotifyLogicStateEnum state;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final NotifyLogicData data;
    public final Lazy<?> busProvider;
    public final Lazy<NetworkManager> networkManager;

    public LogicState(
            NotifyLogicStateEnum state,
            NotifyLogicData data,
            Lazy<?> busProvider,
            Lazy<NotifyApiSettings> apiSettings,
            Lazy<NetworkManager> networkManager
    ) {
        this.state = state;
        this.busProvider = busProvider;
        this.apiSettings = apiSettings;
        this.data = data;
        this.networkManager = networkManager;
    }

    /**
     * Empty by default; subclasses may override it.
     */
    public void onEnter() {
    }

    /**
     * Abstract; each subclass decides which NotifyLogicStateEnum to return for an event type and
     * its Message.
     */
    public abstract NotifyLogicStateEnum handleEvent(MessageType eventType, Message message);

    public abstract NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum state);

    /**
     * The feature flag wins; otherwise the stored message decides. For example, with the flag off
     * and isSendEventsImmediately false, the result is 1.
     */
    public final int getBackgroundPriority() {
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return 5;
        }

        return data.getMessage().isSendEventsImmediately()
                ? 5
                : 1;
    }

    /**
     * Any exception stops the filling and is logged with the message metadata, so the map may come
     * back partly filled or empty.
     */
    public final HashMap<String, String> buildDebugProps() {
        HashMap<String, String> debugProps = new HashMap<>();

        try {
            debugProps.put("has_network", Boolean.toString(networkManager.get().hasNetwork()));

            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            // Fills the passed info object in place with the calling process's memory state.
            ActivityManager.getMyMemoryState(info);

            debugProps.put("pi_importance", String.valueOf(info.importance));
            debugProps.put("pi_importance_reason_code", String.valueOf(info.importanceReasonCode));
            debugProps.put("pi_last_trim", String.valueOf(info.lastTrimLevel));
            debugProps.put("pi_lru", String.valueOf(info.lru));
        } catch (Exception e) {
            ErrorLogger.log("NotifyLogicState", e, "Error while generate props for %s", data.getMessage().getMetadataJson());
        }

        return debugProps;
    }

    /**
     * Toast image URLs from a notification are added ahead of any landing URLs, and empty or null
     * strings are skipped.
     */
    public List<String> collectLandingUrls() {
        NotifyGcmMessage gcmMessage = data.getMessage();
        List<String> result = new ArrayList<>();
        // requireType yields one value, so at most one of the three branches below fills this map.
        Map<String, NotifyGcmMessage.Notification.Landing> landingMap = new HashMap<>();

        if (ru.pelraro.lanrabex.gcm.MessageType.INAPP == gcmMessage.requireType()
                && gcmMessage.getInApp() != null) {
            landingMap.putAll(gcmMessage.requireInApp().getLanding());
        }

        if (ru.pelraro.lanrabex.gcm.MessageType.BANNER == gcmMessage.requireType()
                && gcmMessage.getBanner() != null) {
            landingMap.putAll(gcmMessage.requireBanner().getLandings());
        }

        if (ru.pelraro.lanrabex.gcm.MessageType.NOTIFICATION == gcmMessage.requireType()
                && gcmMessage.getNotification() != null) {
            NotifyGcmMessage.Notification notification = gcmMessage.requireNotification();
            landingMap.putAll(notification.getLandings());
            NotifyGcmMessage.Notification.Toast toast = notification.getToast();

            if (!TextUtils.isEmpty(toast.getBigImageUrl())) {
                result.add(toast.getBigImageUrl());
            }

            if (!TextUtils.isEmpty(toast.getIconUrl())) {
                result.add(toast.getIconUrl());
            }
        }


        // HashMap iteration order is unspecified, so URLs from different landings come out in no
        // fixed order.
        for (Map.Entry<String, NotifyGcmMessage.Notification.Landing> entry : landingMap.entrySet()) {
            // An exception on one entry, such as from requireTemplate, is logged as a warning with
            // its key and the loop goes on to the next entry.
            try {
                NotifyGcmMessage.Notification.Landing landing = entry.getValue();

                if (landing == null) {
                    continue;
                }

                NotifyGcmMessage.Notification.Landing.Activity landingActivity = landing.getActivity();

                if (landingActivity == null) {
                    continue;
                }

                NotifyGcmMessage.Notification.Landing.Template landingTemplate = landingActivity.requireTemplate();

                // Each template may add up to three URLs, and duplicates are kept: two landings
                // sharing one image URL put it in the list twice.
                if (!TextUtils.isEmpty(landingTemplate.getImageUrl())) {
                    result.add(landingTemplate.getImageUrl());
                }

                if (!TextUtils.isEmpty(landingTemplate.getDarkModeImageUrl())) {
                    result.add(landingTemplate.getDarkModeImageUrl());
                }

                if (!TextUtils.isEmpty(landingTemplate.getTopImageUrl())) {
                    result.add(landingTemplate.getTopImageUrl());
                }
            } catch (Exception e) {
                Logger.w("NotifyLogicState", e, "Failed get landing urls: %s", entry.getKey());
            }
        }

        return result;
    }
}
