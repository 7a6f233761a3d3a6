/*
 * Decides where a push goes from INITIAL: an expired push goes to COMPLETED, otherwise a feature
 * flag picks PRE_SHOW or WAITING_FOR_CONTENT, and no event is handled here.
 */
package lanrabex.state3;

import android.os.Message;

import dagger.Lazy;

import lanrabex.dispatch.MessageType;
import lanrabex.logic2.PushExpirationChecker;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class InitialState extends LogicState {
	/**
	 * Built around this state and the same logic data passed to the base class, so expiry is
	 * judged on the push this state holds.
	 */
	public final PushExpirationChecker expirationChecker;

	public InitialState(
			NotifyLogicData logicData,
			Lazy busProvider,
			Lazy apiSettings,
			Lazy statsCollector,
			Lazy notificationManager,
			Lazy networkManager) {
		super(
				NotifyLogicStateEnum.INITIAL,
				logicData,
				busProvider,
				apiSettings,
				networkManager);
		this.expirationChecker = new PushExpirationChecker(
				logicData,
				apiSettings,
				statsCollector,
				notificationManager,
				this);
	}

	@Override
	public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum fromState) {
		if (expirationChecker.isExpired()) {
			return NotifyLogicStateEnum.COMPLETED;
		}
		boolean notificationOptimization = apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization");
		if (notificationOptimization) {
			return NotifyLogicStateEnum.PRE_SHOW;
		} else {
			return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
		}
	}

	@Override
	public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
		return null;
	}
}
