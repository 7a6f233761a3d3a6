package lanrabex.banner;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Map;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.state.NotifySource;
import lanrabex.state2.NotifyCommonStateLanded;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Landed banner, shown by the banner view. A tap on one of its icons opens the icon's landing as a
 * landing screen's button does, then runs the icon's open actions.
 */
public final class BannerLandedState extends NotifyCommonStateLanded {

    public BannerLandedState(NotifyLogicData data,
                             Lazy bus,
                             Lazy eventManager,
                             RequestSender requestSender,
                             ApiRequestFactory requestFactory,
                             Context context,
                             Lazy apiSettings,
                             Lazy networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, bus, eventManager, requestSender, requestFactory, context, apiSettings, networkManager);
    }

    @Override
    public Map<String, Notification.Landing> getLandings() {
        // Landings come from the message's banner, so icon ids are looked up there and not in a
        // landing screen's data.
        return data.getMessage().requireBanner().getLandings();
    }

    @Override
    public void prepareLandingData() {
        // no action
    }

    @Override
    public NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        if (messageType == MessageType.NOTIFY_MANAGER_ICON_ACTION) {
            // The view sends the landing id of the tapped icon as activity_id.
            String landingId = MessageFactory.getData(message).getString("activity_id");
            // Only a landing id that belongs to one of the banner's icons is handled; an unknown
            // id runs no action and keeps the banner landed.
            for (Notification.Icon icon : data.getMessage().requireBanner().getIcons()) {
                if (TextUtils.equals(icon.requireLandingId(), landingId)) {
                    // The landing is handled before the icon's open actions run, and the state it
                    // returns is the result even after the actions have run.
                    NotifyLogicStateEnum result = handleLanding(Notification.findLanding(landingId, getLandings()), NotifySource.NotifyActivity);
                    processActions(icon.getOpenActions());
                    return result;
                }
            }
            return NotifyLogicStateEnum.LANDED;
        }

        // Other events go to the common landed state; a null answer there means stay landed.
        NotifyLogicStateEnum nextState = super.handleEvent(messageType, message);
        return nextState != null ? nextState : NotifyLogicStateEnum.LANDED;
    }

    @Override
    public NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum fromState) {
        // The banner stays landed whatever state it is entered from.
        return NotifyLogicStateEnum.LANDED;
    }
}
