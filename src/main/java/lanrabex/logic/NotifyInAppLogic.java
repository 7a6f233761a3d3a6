/*
 * In-app variant of BaseNotifyLogic: supplies an InAppLogicStateFactory built from the same api
 * component, and inherits all switching behaviour.
 */
package lanrabex.logic;

import lanrabex.factory.InAppLogicStateFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class NotifyInAppLogic extends BaseNotifyLogic {
    public NotifyInAppLogic(final NotifyLogicData notifyLogicData,
                                final NotifyApiComponent apiComponent) {
        super(new InAppLogicStateFactory(apiComponent), notifyLogicData, apiComponent);
    }
}
