/*
 * Holds core state shared across threads: debug and crash flags, the app context, the main
 * handler, the API config and a debug settings store built on first use. The fields are volatile
 * so a write on one thread is seen by the others without locking.
 */
package lanrabex.component;

import android.content.Context;
import android.os.Handler;

import lanrabex.data.KeyValueStore;
import ru.pelraro.notify.core.api.NotifyApiConfig;

public final class CoreState {

    public volatile boolean debugMode = false;
    public volatile Handler mainHandler;
    public volatile Context appContext;
    public volatile boolean crashMode = false;
    public volatile DebouncedPreferences debugSettings;
    public volatile NotifyApiConfig apiConfig = NotifyApiConfig.defaultConfig();


    public CoreState() {
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public final KeyValueStore getDebugSettings() {
        // Returns null until debugMode is set and both the context and the handler are present.
        if (debugMode) {
            final Context context = appContext;
            final Handler handler = mainHandler;
            if (context != null && handler != null) {
                // This is a double-checked creation: the volatile field plus the lock on this mean
                // only one DebouncedPreferences is built, even when callers race.
                if (debugSettings == null) {
                    synchronized (this) {
                        if (debugSettings == null)
                            debugSettings = new DebouncedPreferences(handler, context);
                    }
                }
                return debugSettings;
            }
        }
        return null;
    }
}
