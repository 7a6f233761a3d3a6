package lanrabex.component;

import android.content.Context;
import android.os.Handler;

import lanrabex.data.KeyValueStore;
import ru.pelraro.notify.core.api.NotifyApiConfig;

/**
 * Process-wide state shared across threads, hence volatile fields.
 */
public final class CoreState {

    public volatile boolean initialized = false;
    public volatile Handler mainHandler;
    public volatile Context appContext;
    public volatile boolean started = false;
    public volatile DebouncedPreferences sdk;
    public volatile NotifyApiConfig apiConfig = NotifyApiConfig.defaultConfig();


    public CoreState() {
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final KeyValueStore getSdk() {
        // Returns null until initialized is set and both the context and the handler are present.
        if (initialized) {
            final Context context = appContext;
            final Handler handler = mainHandler;
            if (context != null && handler != null) {
                // Double-checked creation; the volatile field makes the published instance visible
                // to other threads.
                if (sdk == null) {
                    synchronized (this) {
                        if (sdk == null)
                            sdk = new DebouncedPreferences(handler, context);
                    }
                }
                return sdk;
            }
        }
        return null;
    }
}
