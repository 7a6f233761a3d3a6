package lanrabex.simcard;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;

/**
 * Reads the card of the default subscription from TelephonyManager. The device and subscriber ids
 * are read only with READ_PHONE_STATE; from Android 10 the platform refuses them to ordinary apps
 * and they stay null.
 */
public final class SimCardReader implements SimCardDataProvider {
    public final Context context;

    public SimCardReader(Context context) {
        this.context = context;
    }

    @Override
    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public final SimCardDataList getSimCardData() {
        SimCardDataList cards = new SimCardDataList();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service or no SIM gives an empty list, not a card with blank fields.
        if (manager == null || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return cards;
        }
        SimCardInfo info = new SimCardInfo();
        // The SIM state is kept as the decimal text of the TelephonyManager constant.
        info.simState = Integer.toString(manager.getSimState());
        info.simCountryIso = manager.getSimCountryIso();
        info.simOperators = manager.getSimOperator();
        info.simOperatorNames = manager.getSimOperatorName();
        info.networkOperatorNames = manager.getNetworkOperatorName();
        if (AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            // The platform may still throw SecurityException even with the permission. The card is
            // then added anyway, keeping any id read before the throw.
            try {
                info.imei = manager.getDeviceId();
                info.imsi = manager.getSubscriberId();
                info.simPhoneNumber = manager.getLine1Number();
            } catch (SecurityException e) {
                Logger.debug("SimCardReader", "device ids are not available", e);
            }
        }
        // Only the default subscription is read, so the list holds at most one card.
        cards.add(info);
        return cards;
    }
}
