/*
 * Gathers the per-message limits canShow reads: the show count period, the minimum show timeout as
 * inAppDelay, the settings holding the app-wide last show, and this message's fire history from
 * logicData. onFire writes a show to both the history and the settings, which feed the bounds of
 * the next canShow.
 */
package lanrabex.logic2;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

/**
 * Inapp show params.
 */
public final class InAppShowParams {

    /**
     * May be null; it is passed unchanged to getNextShowTime.
     */
    public final Long showCountPeriod;
    public final Long inAppDelay;
    public final Lazy settingsLazy;
    public final NotifyFireHandlerData fireHandlerData;
    public final Clock clock;

    public InAppShowParams(NotifyInAppLogicData logicData, NotifyGcmMessage message, Lazy settingsLazy) {
        // Fixed to the system clock.
        clock = SystemClock.INSTANCE;

        final NotifyGcmMessage.InApp inApp = message.requireInApp();

        showCountPeriod = inApp.getShowCountPeriod();
        inAppDelay = inApp.getMinShowTimeout();
        this.settingsLazy = settingsLazy;

        // A message without a show count limit gets Integer.MAX_VALUE.
        fireHandlerData = logicData.getFireHandlerData(inApp.getShowCountLimit() == null
                ? Integer.MAX_VALUE
                : inApp.getShowCountLimit());
    }

    /**
     * Records a show: in the message's own history and as the last in-app show of the app.
     */
    public void onFire() {
        // Uses the fixed clock's time.
        fireHandlerData.recordShow(clock.currentTimeMillis());
        ((NotifyApiSettings) settingsLazy.get()).markLastShowInApp();
    }
}
