/*
 * Loads the application name, id and secret once, on first demand, from string resources. Any
 * resource that is empty falls back to the manifest's meta-data. ensureLoaded guards loadResources
 * with double-checked locking on a volatile flag. readResourceOrManifest decides for each value
 * whether an empty result is allowed or fatal.
 */
package lanrabex.events;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Locale;

import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.R;

public final class AppConfig {
    public final Context context;
    /**
     * Set only after all three fields are written, so a thread that reads true through this
     * volatile also sees the loaded values.
     */
    public volatile boolean initialized = false;
    public String applicationId;
    public String applicationName;
    public String applicationSecret;

    public AppConfig(Context context) {
        this.context = context;
    }

    public final String getApplicationId() {
        ensureLoaded();
        return this.applicationId;
    }

    public final void loadResources() {
        // Only the name is required; an empty id or secret is returned as is, so getApplicationId
        // may return null or an empty string.
        this.applicationName = readResourceOrManifest(R.string.lanrabex_application_name, "lanrabex_application_name", "ru.pelraro.lanrabex.application_name", true);
        this.applicationId = readResourceOrManifest(R.string.lanrabex_application_id, "lanrabex_application_id", "ru.pelraro.lanrabex.application_id", false);
        this.applicationSecret = readResourceOrManifest(R.string.lanrabex_application_secret, "lanrabex_application_secret", "ru.pelraro.lanrabex.application_secret", false);
    }

    public final void ensureLoaded() {
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    // If this throws, the flag stays false and the next call retries the whole
                    // load.
                    loadResources();
                    this.initialized = true;
                }
            }
        }
    }

    public final String readResourceOrManifest(int resourceId, String resourceName, String manifestKey, boolean required) {
        String value = this.context.getString(resourceId);
        if (TextUtils.isEmpty(value)) {
            // Fall back to the application's manifest meta-data
            if (TextUtils.isEmpty(manifestKey)) {
                throw new IllegalArgumentException("Manifest key must be not empty");
            }
            try {
                // Without GET_META_DATA metaData would be null, and
                // the null would be caught below as a failure.
                value = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(manifestKey);
            } catch (Throwable e) {
                Logger.debug("Utils", "Failed to load meta-data", e);
                value = null;
            }
        }
        // Example: an empty application name resource with no manifest entry leaves value null, so
        // with required true the code logs both keys and throws.
        if (!required || !TextUtils.isEmpty(value)) {
            return value;
        }
        Logger.error("ResourceParamsBase", String.format(Locale.US, "String resource must be set in file %s.xml ('%s') or in Manifest ('%s')", new Object[]{"lanrabex", resourceName, manifestKey}));
        throw new IllegalArgumentException("String resource must be set in resource file or in Manifest");
    }
}
