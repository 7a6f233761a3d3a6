/*
 * Push variant of BaseNotifyLogic: supplies a PushLogicStateFactory built from the same api
 * component, and inherits all switching behaviour.
 */
package lanrabex.logic;

import lanrabex.factory.PushLogicStateFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class NotifyPushLogic extends BaseNotifyLogic {
    public NotifyPushLogic(final NotifyLogicData notifyLogicData,
                               final NotifyApiComponent apiComponent) {
        super(new PushLogicStateFactory(apiComponent), notifyLogicData, apiComponent);
    }
}
