/*
 * Brings the push, in-app and banner notification managers together behind one component and, on
 * initialize, wires each one to its message bus and restores its saved items from storage. Push
 * setup always runs first; in-app setup then runs only when the "notify_use_inapp" feature is on,
 * and banner setup only when "notify_use_banner" is on. Each restore loop works the same way: load
 * storage, walk a snapshot of the stored items, throw on a key that is already live, drop
 * COMPLETED items from storage and hand the rest to the manager.
 */
package lanrabex.banner;

import java.util.Arrays;
import java.util.LinkedList;

import lanrabex.dispatch.MessageType;

import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class NotifyManagerImpl implements InAppComponent {
	public final NotifyPushManager pushManager;
	public final InAppManager inAppManager;
	public final NotifyBannerManager bannerManager;

	public NotifyManagerImpl(NotifyPushManager pushManager, InAppManager inAppManager, NotifyBannerManager bannerManager) {
		this.pushManager = pushManager;
		this.inAppManager = inAppManager;
		this.bannerManager = bannerManager;
	}

	@Override
	public InAppManager getInAppManager() {
		return inAppManager;
	}

	@Override
	public NotifyBannerManager getBannerManager() {
		return bannerManager;
	}

	@Override
	public void initialize() {
		// The push manager is registered as the handler for these message types before any stored
		// logic is restored, and unlike the other two managers this step has no feature flag.
		pushManager.handler.register(Arrays.asList(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION, MessageType.NOTIFY_MANAGER_LANDING_CLOSED, MessageType.NOTIFY_MANAGER_DISMISS_ACTION, MessageType.NOTIFY_MANAGER_OPEN_ACTION, MessageType.NOTIFY_MANAGER_BUTTON_ACTION, MessageType.NOTIFY_MANAGER_IMAGE_ACTION, MessageType.NOTIFY_MANAGER_REQUEST_DATA, MessageType.NOTIFY_CONTENT_STATE_CHANGED, MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, MessageType.SERVER_ACTION_RESULT, MessageType.SERVER_ACTION_REMOVED, MessageType.SERVER_ACTION_FAILURE, MessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, MessageType.API_RESET, MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, MessageType.NOTIFY_DOWNLOAD_BATCH, MessageType.NOTIFY_STATE_SWITCH, MessageType.NOTIFY_STATE_DELAYED_MESSAGE), pushManager);
		Logger.log("NotifyPushManager", "initialize underlying logic array");
		pushManager.storage.load();
		if (!pushManager.storage.items.isEmpty()) {
			pushManager.storage.load();
			// The loop walks a copy of the stored values, so removing completed entries from
			// storage inside the loop does not change the list being iterated.
			LinkedList<NotifyPushLogicData> logics = new LinkedList<>(pushManager.storage.items.values());
			for (NotifyPushLogicData logic : logics) {
				if (!pushManager.logics.containsKey(logic.getKey())) {
					// A completed push logic is deleted from storage and never recreated; any
					// other state is rebuilt through createLogic, which is what adds its key to
					// logics.
					if (logic.getState() == NotifyLogicStateEnum.COMPLETED) {
						Logger.log("NotifyPushManager", "skip completed notification with id: %s", logic.getKey());
						pushManager.storage.remove(logic.getKey());
						continue;
					}
					pushManager.createLogic(logic);
				} else {
					// A key already present in logics aborts initialization entirely rather
					// than overwriting the existing logic.
					throw new IllegalStateException("All notification keys must be unique");
				}
			}
		}
		// When in-app is disabled the branch only logs and control still falls through to banner
		// setup, unlike the banner check below, which returns.
		if (!inAppManager.apiSettings.get().isFeatureEnabled("notify_use_inapp")) {
			Logger.log("NotifyInAppManager", "Disable inapp. Stop initialization");
		} else {
			inAppManager.messageBus.register(Arrays.asList(MessageType.NOTIFY_INAPP_FETCH_DATA, MessageType.SERVER_ACTION_RESULT, MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, MessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, MessageType.NOTIFY_DOWNLOAD_BATCH, MessageType.NOTIFY_INAPP_REMOVE, MessageType.NOTIFY_INAPP_UPDATED, MessageType.NOTIFY_API_CHANGE_USER_ID, MessageType.NOTIFY_INCORRECT_SIGNATURE, MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, MessageType.APP_STATE_TRACKER_APP_OPENED, MessageType.NOTIFY_MANAGER_BUTTON_ACTION, MessageType.NOTIFY_MANAGER_IMAGE_ACTION, MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION, MessageType.NOTIFY_MANAGER_DISMISS_ACTION, MessageType.NOTIFY_MANAGER_OPEN_ACTION, MessageType.NOTIFY_MANAGER_LANDING_CLOSED, MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, MessageType.NOTIFY_MANAGER_REQUEST_DATA, MessageType.NOTIFY_STATE_SWITCH, MessageType.NOTIFY_STATE_DELAYED_MESSAGE), inAppManager);
			inAppManager.inAppStorage.load();
			if (!inAppManager.inAppStorage.items.isEmpty()) {
				inAppManager.inAppStorage.load();
				// Same snapshot approach as the push loop, so storage removals below are safe to
				// make while iterating.
				LinkedList<NotifyInAppLogicData> inapps = new LinkedList<>(inAppManager.inAppStorage.items.values());
				for (NotifyInAppLogicData inapp : inapps) {
					// The duplicate check comes before the state check, so a key already live in
					// inAppLogics throws even when the stored item is COMPLETED.
					if (inAppManager.inAppLogics.containsKey(inapp.getKey())) {
						throw new IllegalStateException("All inapp keys must be unique");
					}
					// As in the push loop, a completed in-app is dropped from storage and the
					// loop goes on with the rest.
					if (inapp.getState() == NotifyLogicStateEnum.COMPLETED) {
						Logger.log("NotifyInAppManager", "Remove %s because message COMPLETED", inapp.getKey());
						inAppManager.inAppStorage.remove(inapp.getKey());
						continue;
					}
					inAppManager.addLogic(inapp);
				}
			}
			// Storage is reloaded before logging so the reported count leaves out the completed
			// in-apps just removed; with an empty store this logs 0.
			inAppManager.inAppStorage.load();
			Logger.log("NotifyInAppManager", "Restore from storage %s inapps", inAppManager.inAppStorage.items.size());
		}
		// The banner settings provider's value is cast to NotifyApiSettings before the flag check;
		// when the flag is off, initialize ends here with no banner registration or restore.
		if (!((NotifyApiSettings) bannerManager.settingsProvider.get()).isFeatureEnabled("notify_use_banner")) {
			Logger.log("NotifyBannerManager", "Disable banner. Stop initialization");
			return;
		}
		// Banner registration happens before its restore loop, mirroring the order used for push
		// and in-app.
		bannerManager.eventBus.register(Arrays.asList(MessageType.NOTIFY_BANNER_FETCH_DATA, MessageType.NOTIFY_BANNER_REMOVE, MessageType.SERVER_ACTION_RESULT, MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, MessageType.NOTIFY_DOWNLOAD_BATCH, MessageType.NOTIFY_API_CHANGE_USER_ID, MessageType.NOTIFY_INCORRECT_SIGNATURE, MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, MessageType.APP_STATE_TRACKER_APP_OPENED, MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED, MessageType.NOTIFY_STATE_SWITCH, MessageType.NOTIFY_STATE_DELAYED_MESSAGE, MessageType.NOTIFY_MANAGER_REQUEST_DATA, MessageType.NOTIFY_MANAGER_BANNER_SHOW, MessageType.NOTIFY_MANAGER_ICON_ACTION), bannerManager);
		bannerManager.bannerStorage.load();
		if (!bannerManager.bannerStorage.items.isEmpty()) {
			bannerManager.bannerStorage.load();
			LinkedList<NotifyBannerLogicData> banners = new LinkedList<>(bannerManager.bannerStorage.items.values());
			for (NotifyBannerLogicData banner : banners) {
				if (bannerManager.banners.containsKey(banner.getKey())) {
					throw new IllegalStateException("All banner keys must be unique");
				}
				// As in the in-app loop, a completed banner is dropped and the rest are still
				// passed to initBanner.
				if (banner.getState() == NotifyLogicStateEnum.COMPLETED) {
					Logger.log("NotifyBannerManager", "Remove %s because message COMPLETED", banner.getKey());
					bannerManager.bannerStorage.remove(banner.getKey());
					continue;
				}
				// Only banners that are neither duplicates nor COMPLETED reach initBanner.
				bannerManager.initBanner(banner);
			}
		}
		// Reloaded so the logged count excludes the removed completed banners.
		bannerManager.bannerStorage.load();
		Logger.log("NotifyBannerManager", "Restore from storage %s banners", bannerManager.bannerStorage.items.size());
	}
}
