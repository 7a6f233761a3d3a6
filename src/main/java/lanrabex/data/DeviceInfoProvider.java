/*
 * Reads device identity, context, locale and cache folder, plus device and library values chosen
 * by DeviceProperty. It also declares phone and tablet type strings.
 */
package lanrabex.data;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Locale;

public interface DeviceInfoProvider {
    String DEVICE_TYPE_PHONE = "phone";
    String DEVICE_TYPE_TABLET = "tablet";

    @NonNull
    Context getContext();

    @NonNull
    String getId();

    String getStringProperty(DeviceProperty type);

    Integer getIntProperty(DeviceProperty type);

    Locale getCurrentLocale();

    File getCacheFolder();
}
