/*
 * Extends DeviceInfoProvider by repeating its methods and adding prepare and
 * sendApplicationBroadcast. The broadcast takes an action name and optional string extras, and
 * returns a boolean result.
 */
package lanrabex.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public interface ApplicationEnvironment extends DeviceInfoProvider {
    void prepare();

    boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extra);

    @Override
    @NonNull
    Context getContext();

    @Override
    @NonNull
    String getId();

    @Override
    String getStringProperty(DeviceProperty type);

    @Override
    Integer getIntProperty(DeviceProperty type);

    @Override
    Locale getCurrentLocale();

    @Override
    File getCacheFolder();
}
