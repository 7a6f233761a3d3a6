package lanrabex.logic;

import lanrabex.factory.InAppLogicStateFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Uses the alternate state factory.
 */
public final class AlternateNotifyLogic extends BaseNotifyLogic {
    public AlternateNotifyLogic(final NotifyLogicData notifyLogicData,
                                final NotifyApiComponent apiComponent) {
        super(new InAppLogicStateFactory(apiComponent), notifyLogicData, apiComponent);
    }
}
