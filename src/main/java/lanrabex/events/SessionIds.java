/*
 * Builds an identifier string. It is a random UUID when no usable Android ID or package name is
 * available. Otherwise it is a name-based UUID derived from the Android ID, the package name and a
 * digit string computed from build fields, so the same inputs on one device always give the same
 * value.
 */
package lanrabex.events;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public abstract class SessionIds {
    public static final String[] INVALID_ANDROID_IDS =
            new String[] {
                    "9774d56d682e549c",
                    "unknown",
                    "",
                    "null"
            };

    /**
     * Создание уникального идентификатора, построенного на основе идентификатора устройства,
     * имени пакета приложения и различной системной информации.
     *
     * @param context контекст приложения
     * @param packageName имя пакета приложения
     * @return строковый идентификатор
     */
    public static String generateSessionId(Context context, String packageName) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (androidId == null) {
            return UUID.randomUUID().toString();
        }

        // Matching ignores case, so any listed value in any letter case falls back to a random
        // UUID.
        for (String id : INVALID_ANDROID_IDS) {
            if (id.equalsIgnoreCase(androidId)) {
                return UUID.randomUUID().toString();
            }
        }

        // A null package name falls back to the context's own package; only if that is also null
        // is the result random.
        if (packageName == null) {
            packageName = context.getPackageName();
            if (packageName == null) {
                return UUID.randomUUID().toString();
            }
        }

        // Thirteen single digits, one per build field; a MODEL of 7 characters contributes "7" and
        // a null TAGS contributes "0".
        String hardwareId =
                digitCheckSum(Build.BOARD)
                        + digitCheckSum(Build.BRAND)
                        + digitCheckSum(Build.CPU_ABI)
                        + digitCheckSum(Build.DEVICE)
                        + digitCheckSum(Build.DISPLAY)
                        + digitCheckSum(Build.HOST)
                        + digitCheckSum(Build.ID)
                        + digitCheckSum(Build.MANUFACTURER)
                        + digitCheckSum(Build.MODEL)
                        + digitCheckSum(Build.PRODUCT)
                        + digitCheckSum(Build.TAGS)
                        + digitCheckSum(Build.TYPE)
                        + digitCheckSum(Build.USER);

        String key = androidId + packageName + hardwareId;
        // nameUUIDFromBytes hashes the key with MD5 into a version 3 UUID; getBytes uses the
        // platform default charset.
        String uuid = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        String.format("Generate UUID from androidId=%s application=%s pseudoId=%s", androidId, packageName, hardwareId);
        return uuid;
    }

    /**
     * Only the length modulo 10 is kept, so "abcde" and "vwxyz" both give "5", and a 12-character
     * value gives "2".
     */
    public static String digitCheckSum(String string) {
        return string == null ? "0" : String.valueOf(string.length() % 10);
    }
}
