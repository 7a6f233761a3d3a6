/*
 * Base for notification states that show a landing screen; handleEvent turns landing events into
 * analytics records, actions and the next state. URL clicks, dismissals, closing and render
 * failures end the flow with COMPLETED. Open, button and image events look up an ACTIVITY landing
 * by the bundle's "activity_id" and return null or the result of handleLanding. Every landing case
 * calls prepareLandingData before getLandings, so a subclass can fill its landing map first.
 * Opening links, running actions and launching the main activity are delegated to the final
 * helpers of NotifyCommonStateUI.
 */
package lanrabex.state2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Map;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.events.EventStorage;
import lanrabex.permission.Logger;
import lanrabex.common.MessageReceiver;
import lanrabex.state.NotifySource;

import ru.pelraro.lanrabex.gcm.LandingType;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public abstract class NotifyCommonStateLanded extends NotifyCommonStateUI {

    /**
     * Hides the superclass field of the same name; both are set from the same constructor
     * argument, so this class and NotifyCommonStateUI use the same Context.
     */
    public final Context context;
    /**
     * Hides the superclass field of the same name and is set from the same argument, so analytics
     * calls here and in NotifyCommonStateUI go to the same provider.
     */
    public final Lazy<EventStorage> analyticsProvider;

    public NotifyCommonStateLanded(NotifyLogicStateEnum state,
                                   NotifyLogicData data,
                                   Lazy busProvider,
                                   Lazy<EventStorage> analyticsProvider,
                                   RequestSender requestSender,
                                   ApiRequestFactory requestFactory,
                                   Context context,
                                   Lazy apiSettings,
                                   Lazy networkManager) {
        super(state, data, busProvider, analyticsProvider, requestSender, requestFactory, context, apiSettings, networkManager);
        this.analyticsProvider = analyticsProvider;
        this.context = context;
    }

    /**
     * Keys are matched against the "activity_id" string from event bundles; a missing key yields
     * null, which each case treats as nothing to do.
     */
    public abstract Map<String, NotifyGcmMessage.Notification.Landing> getLandings();

    /**
     * Runs before any getLandings lookup in the event cases, so an implementation can build the
     * data those lookups read.
     */
    public abstract void prepareLandingData();

    @Override
    public NotifyLogicStateEnum handleEvent(MessageType messageType, Message msg) {
        Logger.d("NotifyCommonStateLanded", "handle msg %s (data = %s)", messageType, msg);
        switch (messageType) {
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // The URL-click payload carries the bundle at index 0 and the URL at index 1; only
                // the URL is used below.
                Bundle data = (Bundle) MessageFactory.getPayload(msg, 0);
                String url = MessageFactory.getPayload(msg, 1);
                prepareLandingData();

                // A failure while parsing, starting the activity or recording the click lands in
                // the catch, which records the URL error event instead.
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets the start work when context is not an Activity; CLEAR_TOP
                    // reuses an existing instance of the target if one is on top of the stack.
                    urlIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(urlIntent);

                    ((EventManager) analyticsProvider.get()).collectEvent(
                            "NotifyMessageContentUrlClicked", url,
                            buildDebugProps(),
                            this.data.getMessage().getMetadataJson(),
                            getBackgroundPriority());
                } catch (Throwable t) {
                    Logger.e("NotifyCommonStateLanded", "Failed to open web link", t);

                    ((EventManager) analyticsProvider.get()).collectEvent(
                            "NotifyMessageContentUrlError", url,
                            buildDebugProps(),
                            this.data.getMessage().getMetadataJson(),
                            getBackgroundPriority());
                }

                // The flow ends whether the link opened or failed.
                return NotifyLogicStateEnum.COMPLETED;
            }

            case NOTIFY_MANAGER_OPEN_ACTION: {
                Bundle data = (Bundle) MessageFactory.getPayload(msg);
                prepareLandingData();

                // An absent or empty id skips the lookup, and only landings of type ACTIVITY run
                // their open actions.
                String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.requireType() == LandingType.ACTIVITY) {
                        NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
                        processActions(activity.getOpenActions());
                    }
                }
                // Returns null even after running open actions; no next state is chosen here.
                return null;
            }

            case NOTIFY_MANAGER_BUTTON_ACTION: {
                Bundle data = (Bundle) MessageFactory.getPayload(msg);
                prepareLandingData();

                String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.requireType() == LandingType.ACTIVITY) {
                        NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
                        // A missing extra defaults to -1 and fails the range check, as does an
                        // index equal to the length, e.g. index 2 with 2 buttons.
                        int buttonIndex = data.getInt("button_index", -1);
                        if (buttonIndex >= 0 && buttonIndex < activity.getButtons().length) {
                            NotifyGcmMessage.Notification.Button button = activity.getButtons()[buttonIndex];
                            // The button's landing is resolved against the same map and handled as
                            // coming from the activity; for example, a WEBLINK landing yields
                            // COMPLETED and an ACTIVITY landing yields LANDED.
                            NotifyLogicStateEnum result = handleLanding(button.resolveLanding(getLandings()), NotifySource.NotifyActivity);
                            if (result != null) {
                                processActions(button.getActions());
                            }
                            // The button's actions have already run when a state is returned, so
                            // they follow the landing's side effects.
                            return result;
                        }
                    }
                }
                // Reached when the id is empty, the landing is missing or not ACTIVITY, or the
                // button index is out of range.
                return null;
            }

            case NOTIFY_MANAGER_DISMISS_ACTION: {
                Bundle data = (Bundle) MessageFactory.getPayload(msg);
                prepareLandingData();

                String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.requireType() == LandingType.ACTIVITY) {
                        // In this block, this.data is needed because the local Bundle named data
                        // shadows the state's data field.
                        NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();

                        ((EventManager) analyticsProvider.get()).collectEvent(
                                "NotifyMessageDismissed", "ActivityClose",
                                buildDebugProps(),
                                this.data.getMessage().getMetadataJson(),
                                getBackgroundPriority());

                        // Dismiss actions run only after the ActivityClose dismissal event is
                        // recorded.
                        processActions(activity.getDismissActions());

                        // Only an OPEN_MAIN dismiss landing acts here; other types are not passed
                        // to handleLanding, so no link opens on dismiss.
                        NotifyGcmMessage.Notification.Landing dismissLanding = activity.resolveDismissLanding(getLandings());
                        if (dismissLanding.requireType() == LandingType.OPEN_MAIN) {
                            openMainActivity(NotifySource.NotifyActivity);
                        }
                    }
                }

                // The flow ends even when the id or landing was not found.
                return NotifyLogicStateEnum.COMPLETED;
            }

            case NOTIFY_MANAGER_IMAGE_ACTION: {
                Bundle data = (Bundle) MessageFactory.getPayload(msg);

                prepareLandingData();

                String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    NotifyGcmMessage.Notification.Landing landing = getLandings().get(activityId);
                    if (landing != null && landing.requireType() == LandingType.ACTIVITY) {
                        NotifyGcmMessage.Notification.Landing.Activity activity = landing.getActivity();
                        NotifyGcmMessage.Notification.BigImage[] images = activity.getImgActions();

                        // Images are tried in order and the first with a non-null result wins;
                        // since handleLanding gives a state for every type it accepts, the first
                        // image's landing is handled and only its actions run.
                        if (images != null && images.length != 0) {
                            for (NotifyGcmMessage.Notification.BigImage image : images) {
                                NotifyLogicStateEnum result = handleLanding(image.resolveLanding(getLandings()), NotifySource.NotifyActivity);
                                if (result != null) {
                                    processActions(image.getActions());
                                    return result;
                                }
                            }
                        }
                    }
                }
                // Reached when there is no ACTIVITY landing or it has no images.
                return null;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED: {
                // Goes through the overridable handleLandingClosed so a subclass can change what
                // closing the landing does.
                return handleLandingClosed();
            }

            // The payload holds the receiver at index 1, which gets the current message directly;
            // the state does not change.
            case NOTIFY_MANAGER_REQUEST_DATA: {
                ((MessageReceiver) MessageFactory.getPayload(msg, 1)).onReceive(data.getMessage());
                return null;
            }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {

                ((EventManager) analyticsProvider.get()).collectEvent(
                        "NotifyMessageErrorType", "LandingRenderError",
                        buildDebugProps(),
                        data.getMessage().getMetadataJson(),
                        getBackgroundPriority());

                // A render failure is recorded as LandingRenderError and ends the flow.
                return NotifyLogicStateEnum.COMPLETED;
            }

            default:
                // Message types not listed here leave the state unchanged by returning null.
                return null;
        }
    }

    /**
     * Records the ActivityHide dismissal and ends the flow; it is public and not final, so
     * subclasses may override it.
     */
    public NotifyLogicStateEnum handleLandingClosed() {
        ((EventManager) analyticsProvider.get()).collectEvent(
                "NotifyMessageDismissed", "ActivityHide",
                buildDebugProps(),
                data.getMessage().getMetadataJson(),
                getBackgroundPriority());

        return NotifyLogicStateEnum.COMPLETED;
    }
}
