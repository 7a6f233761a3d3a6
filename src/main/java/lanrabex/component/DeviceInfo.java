/*
 * Exposes the device manufacturer string from the Android build constants.
 */
package lanrabex.component;

import android.os.Build;

public abstract class DeviceInfo {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
