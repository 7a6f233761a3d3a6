/*
 * Takes raw push JSON posted as GCM_MESSAGE_RECEIVED and parses it into a NotifyGcmMessage;
 * initialize() must register the handler on the dispatcher before any message arrives. Each
 * message then goes through four reject checks in order: empty notify id, foreign instance id,
 * duplicate id and expired TTL. A message that passes is stamped with the receipt time, counted as
 * Delivered and routed by type. A ping asks for a settings update, fetch_content asks for in-app
 * data, and notification, inapp and banner messages are posted back on the bus. Each rejection and
 * each caught failure is recorded as a PushStatus event through the shared statsCollector.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashSet;

import lanrabex.api.ApiRequestFactory;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.events.EventStorage;
import lanrabex.gcm.RegistrarContract;
import lanrabex.json.JsonParser;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.context.RequestSender;
import lanrabex.network.RequestScheduler;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class NotifyGcmHandler implements MessageHandler, RegistrarContract {

	/**
	 * The same dispatcher is used both to receive GCM messages and to post the follow-up messages.
	 */
	public final MessageDispatcher messageBus;
	/**
	 * Declared as EventStorage, but each use casts it to EventManager to reach collectEvent.
	 */
	public final EventStorage statsCollector;
	/**
	 * Resolved only when a message carries a non-empty instance id to compare.
	 */
	public final Lazy<ApplicationEnvironment> instanceIdProvider;
	public final Lazy<NotifyApiSettings> apiSettingsProvider;
	public final Lazy<RequestSender> requestSenderProvider;
	public final Lazy<ApiRequestFactory> pushStatusFactory;
	/**
	 * Grows by one id for each new message that reaches the duplicate check and is never cleared
	 * here. Ids later dropped for TTL stay in it, so a resend of an expired message is counted as
	 * Duplicate.
	 */
	public final HashSet<String> receivedIds;

	public NotifyGcmHandler(MessageDispatcher messageBus,
                            EventStorage statsCollector,
                            Lazy<ApplicationEnvironment> instanceIdProvider,
                            Lazy<NotifyApiSettings> apiSettingsProvider,
							Lazy<RequestSender> requestSenderProvider,
							Lazy<ApiRequestFactory> pushStatusFactory) {
	    this.receivedIds = new HashSet<String>();
		this.messageBus = messageBus;
		this.statsCollector = statsCollector;
		this.instanceIdProvider = instanceIdProvider;
		this.apiSettingsProvider = apiSettingsProvider;
		this.requestSenderProvider = requestSenderProvider;
		this.pushStatusFactory = pushStatusFactory;
	}

	@Override
	public final void initialize() {
		// Only GCM_MESSAGE_RECEIVED is subscribed, so handleMessage sees no other dispatch types
		// through this registration.
		messageBus.register(Collections.singletonList(MessageType.GCM_MESSAGE_RECEIVED), this);
	}

    // Events without a parsed message, or for messages that ask for it, get priority 5; others 1.
    public static int resolvePriority(NotifyGcmMessage message) {
        return (message == null) || message.isSendEventsImmediately() ? 5 : 1;
    }

	@Override
	public final boolean handleMessage(Message message) {
		// Any other message type returns false and is left untouched.
		if (MessageFactory.getType(message, "NotifyGcmHandler") == MessageType.GCM_MESSAGE_RECEIVED) {
			// Payload slot 0 holds the JSON text, for example the lanrabex_data string that
			// PushProcessWorker posts under this type.
			String text = (String) MessageFactory.getPayload(message, 0);
			Logger.verbose("NotifyGcmHandler", "gcm message received: %s", text);

			try {
				final NotifyGcmMessage gcmMessage = JsonParser.fromJson(text, NotifyGcmMessage.class);
                // The empty-id check runs first so that the duplicate check never stores a null or
                // empty id in receivedIds.
                if (rejectEmptyMeta(gcmMessage)) {
                    Logger.warn("NotifyGcmHandler", "notification with empty id");
                    return true;
                }

                if (rejectForeignInstance(gcmMessage)) {
                    Logger.warn("NotifyGcmHandler", "notification with not matched instance id");
                    return true;
                }

                if (rejectDuplicate(gcmMessage)) {
                    Logger.debug("NotifyGcmHandler", "notification dropped as a duplicate");
                    return true;
                }

				// An expired message is dropped unless its notification asks to be shown even when
				// expired.
				if (rejectExpiredTtl(gcmMessage)) {
                    Logger.warn("NotifyGcmHandler", "notification ttl expired");
                    // A malformed notification here is only logged, not reported as a format error
                    try {
                        if (!gcmMessage.requireNotification().isShowExpired()) {
                            return true;
                        } else {
                            Logger.debug("NotifyGcmHandler", "notification ttl expired, but silent show expired true");
                        }
                    } catch (NotifyGcmMessage.IllegalContentException e) {
                        Logger.warn("NotifyGcmHandler", e.getMessage());
                        return true;
                    }
                }

				// The receipt time is set on the same object that is later posted on the bus.
				gcmMessage.setTimestamp(System.currentTimeMillis());
                ((EventManager) statsCollector).collectEvent("PushStatus", "Delivered", null, gcmMessage.getNotifyId(), resolvePriority(gcmMessage));
				// If requireType throws IllegalContentException, the FormatError branch below
				// records it. INAPP and BANNER messages record a second Delivered event, keyed by
				// metadata JSON instead of by notify id.
				switch (gcmMessage.requireType()) {
					case PING: {
						Logger.verbose("NotifyGcmHandler", "process ping message: %s", text);
                        ((EventManager) statsCollector).collectEvent("PushStatus", "PingReceived", null, gcmMessage.getNotifyId(), resolvePriority(gcmMessage));
						// The ping carries no payload; it only asks for an immediate settings
						// refresh.
						final Message requestSettingsUpdateMessage = MessageFactory.create(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null);
						messageBus.post(requestSettingsUpdateMessage);
						break;
					}
					case FETCH_CONTENT: {
						requestInAppFetch();
						break;
					}
					case NOTIFICATION: {
						processNotification(gcmMessage);
						break;
					}
					case INAPP: {
						processInApp(gcmMessage);
						break;
					}
					case BANNER: {
						processBanner(gcmMessage);
						break;
					}
					default: {
						// This IllegalArgumentException is caught by the Throwable branch and
						// counted as GeneralError.
						throw new IllegalArgumentException("unexpected message type " + gcmMessage.requireType());
					}
				}
			} catch (NotifyGcmMessage.IllegalContentException e) {
				Logger.debug("NotifyGcmHandler", "failed to process server notification with illegal format", e);
                ((EventManager) statsCollector).collectEvent("PushStatus", "FormatError", null, null, resolvePriority(null));
			} catch (JsonParseException e) {
				Logger.debug("NotifyGcmHandler", "failed to process server notification with unexpected json", e);
                ((EventManager) statsCollector).collectEvent("PushStatus", "JsonError", null, null, resolvePriority(null));
			} catch (Throwable t) {
				ErrorLogger.log("NotifyGcmHandler", "failed to process server notification", t);
                ((EventManager) statsCollector).collectEvent("PushStatus", "GeneralError", null, null, resolvePriority(null));
			}

			// A message of the right type is reported as handled even when parsing or processing
			// failed.
			return true;
		}

		return false;
	}

	/**
	 * Sends the Delivered status only when the message asks for it, then posts the whole message
	 * for the next stage.
	 */
	public final void processInApp(NotifyGcmMessage gcmMessage) {
		Logger.verbose("NotifyGcmHandler", "process inapp");
        ((EventManager) statsCollector).collectEvent("PushStatus", "Delivered", null, gcmMessage.getMetadataJson(), resolvePriority(gcmMessage));
		if (gcmMessage.isPushStatusRequired()) {
			sendDeliveredStatus(gcmMessage);
		}

		final Message requestInAppFetchMessage = MessageFactory.create(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage);
		messageBus.post(requestInAppFetchMessage);
	}

    /**
     * Follows the same flow as processInApp; the two differ only in the log text.
     */
    public final void processBanner(NotifyGcmMessage gcmMessage) {
        Logger.verbose("NotifyGcmHandler", "process banner");
        ((EventManager) statsCollector).collectEvent("PushStatus", "Delivered", null, gcmMessage.getMetadataJson(), resolvePriority(gcmMessage));
        if (gcmMessage.isPushStatusRequired()) {
            sendDeliveredStatus(gcmMessage);
        }

        final Message requestBannerFetchMessage = MessageFactory.create(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage);
        messageBus.post(requestBannerFetchMessage);
    }

	/**
	 * The FETCH_CONTENT message itself is not forwarded; only a fetch request with no payload is
	 * posted.
	 */
	public final void requestInAppFetch() {
		final Message requestInAppFetchMessage = MessageFactory.create(MessageType.NOTIFY_INAPP_FETCH_DATA, (Object) null);
		messageBus.post(requestInAppFetchMessage);
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, and either one gives an EmptyMeta event
	 * at priority 5.
	 */
	public final boolean rejectEmptyMeta(NotifyGcmMessage gcmMessage) {
	    if (TextUtils.isEmpty(gcmMessage.getNotifyId())) {
            ((EventManager) statsCollector).collectEvent("PushStatus", "EmptyMeta", null, null, resolvePriority(null));
            return true;
        };

        return false;
    }

	/**
	 * A message without an instance id applies to any instance; only a non-empty id that differs
	 * from the local one is rejected.
	 */
	public final boolean rejectForeignInstance(NotifyGcmMessage gcmMessage){
	    if (!TextUtils.isEmpty(gcmMessage.getInstanceId()) &&
                !TextUtils.equals(gcmMessage.getInstanceId(), instanceIdProvider.get().getId())) {
            ((EventManager) statsCollector).collectEvent("PushStatus", "InstanceNotMatched", null, gcmMessage.getMetadataJson(), resolvePriority(gcmMessage));
            return true;
        }

        return false;
    }

    /**
     * HashSet.add checks and records in one step. The first arrival of id "a" returns false here,
     * and a second arrival of "a" is rejected as Duplicate.
     */
    public final boolean rejectDuplicate(NotifyGcmMessage gcmMessage) {
        if (!receivedIds.add(gcmMessage.getNotifyId())) {
            ((EventManager) statsCollector).collectEvent("PushStatus", "Duplicate", null, gcmMessage.getMetadataJson(), resolvePriority(gcmMessage));
            return true;
        }

        return false;
    }

	/**
	 * A null TTL skips the check. Otherwise NotifyApiSettings judges the issue time against the
	 * TTL, and a false result means expired.
	 */
	public final boolean rejectExpiredTtl(NotifyGcmMessage gcmMessage) {
		if ((gcmMessage.getTtl() != null) && !apiSettingsProvider.get().validateServerTTL(gcmMessage.getIssueTime(), gcmMessage.getTtl())) {
            ((EventManager) statsCollector).collectEvent("PushStatus", "TtlExpired", null, gcmMessage.getMetadataJson(), resolvePriority(gcmMessage));
			return true;
		}

		return false;
	}

	/**
	 * The status request carries the metadata JSON, the status "Delivered" and the current time
	 * converted to server time. It is handed to RequestScheduler rather than sent inline.
	 */
	public final void sendDeliveredStatus(NotifyGcmMessage gcmMessage) {
		final RequestSender requestSender = requestSenderProvider.get();
		final ApiRequestFactory apiRequestFactory = pushStatusFactory.get();
		RequestScheduler.schedule("NotifyGcmHandler", requestSender,
				apiRequestFactory.createPushStatusRequest(gcmMessage.getMetadataJson(),
						"Delivered", apiSettingsProvider.get().convertToServerTimeStamp(System.currentTimeMillis())));
	}

	/**
	 * No extra Delivered event is recorded here; the type of the resolved landing is recorded
	 * instead. A missing notification or landing type throws IllegalContentException, which
	 * handleMessage counts as FormatError.
	 */
	public final void processNotification(NotifyGcmMessage gcmMessage) {
		Logger.verbose("NotifyGcmHandler", "process notification");
		final NotifyGcmMessage.Notification notification = gcmMessage.requireNotification();
		final NotifyGcmMessage.Notification.Landing landing = notification.getToast().resolveLanding(notification.getLandings());
        ((EventManager) statsCollector).collectEvent("PushReceivedLandingType", landing.requireType(), null, gcmMessage.getMetadataJson(),
                resolvePriority(gcmMessage));
		if (gcmMessage.isPushStatusRequired()) {
			sendDeliveredStatus(gcmMessage);
		}

		final Message notificationReceivedMessage = MessageFactory.create(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, gcmMessage);
		messageBus.post(notificationReceivedMessage);
	}
}
