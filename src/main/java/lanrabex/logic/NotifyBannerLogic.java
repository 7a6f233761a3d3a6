/*
 * Banner variant of BaseNotifyLogic: supplies a BannerLogicStateFactory built from the same api
 * component, and inherits all switching behaviour.
 */
package lanrabex.logic;

import lanrabex.factory.BannerLogicStateFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class NotifyBannerLogic extends BaseNotifyLogic {
    public NotifyBannerLogic(final NotifyLogicData notifyLogicData,
                             final NotifyApiComponent apiComponent) {
        super(new BannerLogicStateFactory(apiComponent), notifyLogicData, apiComponent);
    }
}
