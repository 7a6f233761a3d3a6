/*
 * Shared user-interface actions for notification states: handleLanding turns a landing into an
 * Android navigation step and the next state, processActions runs event and callback actions, and
 * openMainActivity starts the app's launcher activity. Each path records an analytics event built
 * from buildDebugProps, the message metadata and getBackgroundPriority from LogicState. Failures
 * while starting activities or callbacks are caught, logged and recorded as NotifyMessageErrorType
 * events. Unsupported landing or action types throw IllegalArgumentException to the caller.
 */
package lanrabex.state2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.events.EventManager;
import lanrabex.events.EventStorage;
import lanrabex.network.RequestExecutor;
import lanrabex.permission.Logger;
import lanrabex.state.LogicState;
import lanrabex.state.NotifySource;

import ru.pelraro.lanrabex.gcm.LandingType;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public abstract class NotifyCommonStateUI extends LogicState {

    public final Context context;
    public final ApiRequestFactory requestFactory;
    /**
     * Stored as a RequestSender but cast to RequestExecutor when processActions sends callback
     * requests.
     */
    public final RequestSender executor;
    public final Lazy<EventStorage> analyticsProvider;

    public NotifyCommonStateUI(NotifyLogicStateEnum state,
                               NotifyLogicData logicData,
                               Lazy busProvider,
                               Lazy<EventStorage> analyticsProvider,
                               RequestSender requestSender,
                               ApiRequestFactory requestFactory,
                               Context context,
                               Lazy apiSettings,
                               Lazy networkManager) {
        super(state, logicData, busProvider, apiSettings, networkManager);
        this.analyticsProvider = analyticsProvider;
        this.executor = requestSender;
        this.requestFactory = requestFactory;
        this.context = context;
    }

    /**
     * Links are opened and complete the flow, ACTIVITY and WEBVIEW move to LANDED without starting
     * anything here, OPEN_MAIN delegates to openMainActivity, and DISMISS only records the
     * dismissal; source only selects the analytics event name.
     */
    public final NotifyLogicStateEnum handleLanding(NotifyGcmMessage.Notification.Landing landing, NotifySource source) {
        switch (landing.requireType()) {
            case WEBLINK:
                try {
                    Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landing.requireWeblink().requireUrl()));
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                    // For example, a PushNotification source records NotifyMessageLandingOpened,
                    // while any other source, such as NotifyActivity, records
                    // NotifyMessageActivityLinkOpened.
                    String type = (source == NotifySource.PushNotification) ? "NotifyMessageLandingOpened" : "NotifyMessageActivityLinkOpened";

                    ((EventManager) analyticsProvider.get()).collectEvent(
                            type,
                            landing.requireType(),
                            buildDebugProps(),
                            data.getMessage().getMetadataJson(),
                            getBackgroundPriority());

                } catch (Throwable t) {
                    Logger.e("NotifyCommonStateUI", "Failed to open web link", t);

                    ((EventManager) analyticsProvider.get()).collectEvent(
                            "NotifyMessageErrorType", "WebLinkError",
                            buildDebugProps(),
                            data.getMessage().getMetadataJson(),
                            getBackgroundPriority());
                }
                // The flow ends whether the web link opened or failed.
                return NotifyLogicStateEnum.COMPLETED;

            case DEEPLINK:
                try {
                    Uri deepLink = Uri.parse(landing.requireDeeplink().requireUrl());
                    Intent startIntent = new Intent(Intent.ACTION_VIEW, deepLink);

                    // Only activities from this app's own package are kept, so the deep link is
                    // first tried as an explicit intent within the app.
                    List<ActivityInfo> activities = new ArrayList<>();
                    for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(startIntent, 0)) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (activityInfo != null && TextUtils.equals(context.getPackageName(), activityInfo.packageName)) {
                            activities.add(activityInfo);
                        }
                    }

                    Logger.d("NotifyCommonStateUI", "Found activities for deep link: %s\n%s", deepLink, activities);

                    boolean handled = false;
                    for (ActivityInfo activityInfo : activities) {
                        try {
                            // Loading the class by name gives an explicit intent; if loading or
                            // starting throws, the error is logged and the next candidate is
                            // tried.
                            Class<?> deepLinkActivity = Class.forName(activityInfo.name);
                            Intent localIntent = new Intent(context, deepLinkActivity);
                            localIntent.setData(deepLink);
                            localIntent.setAction(Intent.ACTION_VIEW);
                            localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(localIntent);
                            handled = true;

                            Logger.d("NotifyCommonStateUI", "Local activity %s launched for deep link: %s", activityInfo.name, deepLink);
                            // Stops at the first activity that started, so at most one local
                            // activity is launched.
                            break;
                        } catch (Throwable t) {
                            Logger.e("NotifyCommonStateUI", "Failed to open deep link with local ", t);
                        }
                    }

                    // When no local activity started, because none matched or all failed, the
                    // original implicit intent goes to the system; a failure there falls to the
                    // outer catch and records DeepLinkError.
                    if (!handled) {
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startIntent);
                    }

                    // Recorded for both the local and the system path, after the activity was
                    // started.
                    String type = (source == NotifySource.PushNotification) ? "NotifyMessageLandingOpened" : "NotifyMessageActivityLinkOpened";
                    ((EventManager) analyticsProvider.get()).collectEvent(
                            type,
                            landing.requireType(),
                            buildDebugProps(),
                            data.getMessage().getMetadataJson(),
                            getBackgroundPriority());

                } catch (Throwable t) {
                    Logger.e("NotifyCommonStateUI", "Failed to open deep link", t);

                    ((EventManager) analyticsProvider.get()).collectEvent(
                            "NotifyMessageErrorType", "DeepLinkError",
                            buildDebugProps(),
                            data.getMessage().getMetadataJson(),
                            getBackgroundPriority());
                }
                // The flow ends whether the deep link opened or failed.
                return NotifyLogicStateEnum.COMPLETED;

            case ACTIVITY:
            case WEBVIEW:
                // No activity is started here; the LANDED state is returned for the landing
                // screen.
                return NotifyLogicStateEnum.LANDED;

            case OPEN_MAIN:
                return openMainActivity(source);

            case DISMISS: {
                ((EventManager) analyticsProvider.get()).collectEvent(
                        "NotifyMessageDismissed", "ActivityClose",
                        buildDebugProps(),
                        data.getMessage().getMetadataJson(),
                        getBackgroundPriority());
                return NotifyLogicStateEnum.COMPLETED;
            }

            default:
                // Any other type throws to the caller, so an unknown landing type is never
                // silently completed.
                throw new IllegalArgumentException("Type is not supported: " + landing.requireType());
        }
    }

    public final void processActions(NotifyGcmMessage.Notification.Action[] actions) {
        // Reading actions.length means actions must not be null; an empty array logs a count of 0
        // and does nothing.
        Logger.d("NotifyCommonStateUI", "Process non visualized actions (count = %d)", actions.length);

        for (NotifyGcmMessage.Notification.Action action : actions) {
            switch (action.requireType()) {
                // An EVENT action is recorded under its own name and value.
                case EVENT: {
                    ((EventManager) analyticsProvider.get()).collectEvent(
                            action.requireName(), action.getValue(),
                            buildDebugProps(),
                            data.getMessage().getMetadataJson(),
                            getBackgroundPriority());
                }
                break;
                case CALLBACK: {
                    // A failure while building or sending the callback request is recorded as
                    // ContentFormatError and logged, and the loop continues with the next action.
                    try {
                        ((RequestExecutor) executor).execute(
                                requestFactory.createCallbackRequest(action.requireName()), 0);
                    } catch (Throwable t) {
                        ((EventManager) analyticsProvider.get()).collectEvent(
                                "NotifyMessageErrorType", "ContentFormatError",
                                buildDebugProps(),
                                data.getMessage().getMetadataJson(),
                                getBackgroundPriority());

                        Logger.e("NotifyCommonStateUI", t, "failed to execute callback url: %s", action.requireName());
                    }
                }
                break;
                default:
                    // An unknown action type throws and skips the remaining actions in the array.
                    throw new IllegalArgumentException("Type is not supported: " + action.requireType());
            }
        }
    }

    public final NotifyLogicStateEnum openMainActivity(NotifySource source) {
        // Starts true and is cleared either when no launch intent exists or on an exception, so
        // both cases lead to a single MainActivityError event below.
        boolean launched = true;
        try {
            Intent startMainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // PackageManager returns null when the package has no launcher activity, which is
            // handled as a failed launch rather than an exception.
            if (startMainActivityIntent != null) {
                startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startMainActivityIntent);
                String type = (source == NotifySource.PushNotification) ? "NotifyMessageLandingOpened" : "NotifyMessageActivityLinkOpened";

                ((EventManager) analyticsProvider.get()).collectEvent(
                        type, LandingType.OPEN_MAIN,
                        buildDebugProps(),
                        data.getMessage().getMetadataJson(),
                        getBackgroundPriority());
            } else {
                launched = false;
                Logger.w("NotifyCommonStateUI", "Failed to find main activity");
            }
        } catch (Throwable t) {
            launched = false;
            Logger.e("NotifyCommonStateUI", "Failed to start main activity", t);
        }

        if (!launched) {
            ((EventManager) analyticsProvider.get()).collectEvent(
                    "NotifyMessageErrorType", "MainActivityError",
                    buildDebugProps(),
                    data.getMessage().getMetadataJson(),
                    getBackgroundPriority());
        }
        // The flow ends whether or not the main activity started.
        return NotifyLogicStateEnum.COMPLETED;
    }
}
