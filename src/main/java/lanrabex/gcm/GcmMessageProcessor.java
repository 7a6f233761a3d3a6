package lanrabex.gcm;

import android.text.TextUtils;

import java.util.Map;

import lanrabex.permission.Logger;

public abstract class GcmMessageProcessor {

    /**
     * Valid only when the map is non-empty and lanrabex_data is a non-empty string. A non-String
     * value throws ClassCastException.
     */
    public static boolean isValidPayload(Map payloadMap) {
        if (payloadMap != null && !payloadMap.isEmpty()) {
            String encryptedDataValue = (String) payloadMap.get("lanrabex_data");
            if (!TextUtils.isEmpty(encryptedDataValue)) {
                return true;
            }
        } else {
            Logger.error("GcmMessageProcessor", "Received message is null or empty");
        }
        return false;
    }
}
