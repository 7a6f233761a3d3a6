/*
 * Decides whether the network may be used under the configured sync mode and builds connection
 * builders. It also keeps a WorkManager job that runs once the required network type is present.
 * NetworkSettings holds the mode, which can change at any time, and currentSyncMode records the
 * last mode seen. After initialize registers for config-change messages, each change of mode posts
 * NETWORK_STATE_CHANGED with the new online state and reschedules the job. Every job uses one tag,
 * so the cancel, lookup and enqueue steps all act on the same set.
 */
package lanrabex.component;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.network.ConnectionType;
import lanrabex.network.NetworkInfo;
import lanrabex.network.NetworkInfoProvider;
import lanrabex.permission.ConnectionBuilder;
import lanrabex.permission.DefaultConnectionBuilder;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.utils.network.NetworkStateWorker;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncInterceptorWrapper;
import ru.pelraro.notify.core.api.NetworkSyncMode;

public final class NetworkManagerImpl implements NetworkManager, MessageHandler {

    public final Context context;
    public final MessageDispatcher eventBus;
    public final NetworkSettings networkSettings;
    /**
     * Holds the last sync mode observed, which handleMessage compares against. It starts at
     * DEFAULT, so a first config message that still says DEFAULT posts nothing.
     */
    public NetworkSyncMode currentSyncMode = NetworkSyncMode.DEFAULT;


    public NetworkManagerImpl(Context context, MessageDispatcher eventBus, NetworkSettings networkSettings) {
        this.context = context;
        this.eventBus = eventBus;
        this.networkSettings = networkSettings;
    }

    @Override
    @NonNull
    public final ConnectionBuilder getConnectionBuilder(@NonNull String apiBaseUrl) {
        // The interceptor is read once, so the null check and the wrap see the same value. When
        // none is set, the builder gets a null wrapper.
        final NetworkSyncInterceptor interceptor = networkSettings.interceptor;
        final NetworkSyncInterceptorWrapper wrapper = interceptor == null
                ? null
                : new NetworkSyncInterceptorWrapper(interceptor);
        return new DefaultConnectionBuilder(apiBaseUrl, wrapper);
    }

    @Override
    public final boolean hasNetwork() {
        // Records the mode being checked, so a later config message with that same mode posts no
        // state change.
        final NetworkSyncMode syncMode = currentSyncMode = networkSettings.syncMode;
        return isAvailableFor(syncMode);
    }

    @Override
    public final boolean hasProxy() {
        boolean hasProxy;
        try {
            final String proxyHost = System.getProperty("http.proxyHost");
            Logger.debug("Utils", "proxy host %s", proxyHost);

            // Any non-empty http.proxyHost system property counts as a proxy; the port is not
            // consulted.
            hasProxy = !TextUtils.isEmpty(proxyHost);
        } catch (Throwable th) {
            Logger.debug("Utils", "Failed to check proxy settings", th);
            // A failure reading the property, such as a security exception, is logged and treated
            // as no proxy.
            hasProxy = false;
        }
        return hasProxy;
    }

    @Override
    @Nullable
    public final String getNetworkName() {
        final NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(context);
        // Any type other than WIFI gives null, even if the info carries a name.
        if (networkInfo.type == ConnectionType.WIFI) {
            return networkInfo.name;
        } else {
            return null;
        }
    }

    @Override
    public final void scheduleNetworkStateChange() {
        final ConnectionType connectionType;
        // Maps the sync mode to the connection the job must wait for. DISABLED needs none, so the
        // job is cancelled. DEFAULT and any mode without a case here wait for any connection.
        switch (networkSettings.syncMode) {
            case DISABLED:
                connectionType = ConnectionType.NONE;
                break;
            case CELLULAR_IF_NOT_METERED:
                connectionType = ConnectionType.CELLULAR;
                break;
            case WIFI_ONLY:
                connectionType = ConnectionType.WIFI;
                break;
            default:
                connectionType = ConnectionType.CONNECTING;
                break;
        }

        if (ConnectionType.NONE == connectionType) {
            Logger.debug("NetworkStateWorker", "Cancel worker");
            WorkManager.getInstance(context).cancelAllWorkByTag("LANRABEX_NETWORK_STATE_WORKER");
        } else {
            final WorkManager workManager = WorkManager.getInstance(context);
            // A running or enqueued worker means the state change is already scheduled
            boolean isScheduled = false;
            try {
                // get blocks the calling thread until WorkManager answers. If it fails or is
                // interrupted, isScheduled stays false and a new job is enqueued.
                final List<WorkInfo> workInfos = workManager.getWorkInfosByTag("LANRABEX_NETWORK_STATE_WORKER").get();
                for (WorkInfo workInfo : workInfos) {
                    final WorkInfo.State state = workInfo.getState();
                    if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                        isScheduled = true;
                        break;
                    }
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            if (isScheduled) {
                Logger.debug("NetworkStateWorker", "Worker already scheduled");
            } else {
                NetworkType networkType;
                // WIFI maps to an unmetered network, CELLULAR to a non-roaming one, and anything
                // else to any connected network. For example, WIFI_ONLY gives WIFI and so
                // UNMETERED.
                switch (connectionType) {
                    case WIFI:
                        networkType = NetworkType.UNMETERED;
                        break;
                    case CELLULAR:
                        networkType = NetworkType.NOT_ROAMING;
                        break;
                    default:
                        networkType = NetworkType.CONNECTED;
                        break;
                }

                final OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(NetworkStateWorker.class);
                final Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(networkType)
                        .build();
                requestBuilder.setConstraints(constraints);
                // If the job asks to retry, the delay grows exponentially from
                // NetworkStateWorker.DELAY_SECONDS.
                requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, NetworkStateWorker.DELAY_SECONDS, TimeUnit.SECONDS);
                // The lookup and both cancel calls search by this tag, so it must match them.
                requestBuilder.addTag("LANRABEX_NETWORK_STATE_WORKER");

                WorkManager.getInstance(context).enqueue(requestBuilder.build());
                Logger.debug("NetworkStateWorker", "Schedule work with type " + networkType.name());
            }
        }
    }

    @Override
    public final void onNetworkPolicyChanged() {
        Logger.debug("NetworkStateWorker", "Cancel worker");
        WorkManager.getInstance(context).cancelAllWorkByTag("LANRABEX_NETWORK_STATE_WORKER");
        // The cancel comes first so the new job gets the constraints for the current mode. Without
        // it, the lookup would find the old job and skip scheduling.
        scheduleNetworkStateChange();
    }

    @Override
    public final void initialize() {
        // Until this runs, config-change messages are not delivered here.
        eventBus.register(Collections.singletonList(MessageType.API_APPLICATION_START_CONFIG_CHANGED), this);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Returns true only for the config-change type, which marks the message as consumed; other
        // types return false.
        switch (MessageFactory.getType(msg, "NetworkManager")) {
            case API_APPLICATION_START_CONFIG_CHANGED:
                final NetworkSyncMode syncMode = networkSettings.syncMode;
                // Comparing with currentSyncMode keeps repeated messages with the same mode from
                // posting or rescheduling.
                if (syncMode != currentSyncMode) {
                    final boolean isOnline = isAvailableFor(syncMode);
                    eventBus.post(MessageFactory.create(MessageType.NETWORK_STATE_CHANGED, isOnline));
                    Logger.info("NetworkManager", "Network sync mode changed from %s to %s (online = %s)", currentSyncMode, syncMode, isOnline);
                    currentSyncMode = syncMode;

                    // The rescheduling step reads the mode from the settings, not from
                    // currentSyncMode.
                    scheduleNetworkStateChange();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks the current connection against one mode. DEFAULT needs any type but NONE,
     * CELLULAR_IF_NOT_METERED needs a type other than ROAMING with metered false, and WIFI_ONLY
     * needs WIFI. For example, metered cellular passes only DEFAULT.
     */
    public final boolean isAvailableFor(@NonNull NetworkSyncMode mode) {
        final NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(context);
        switch (mode) {
            case DISABLED:
                return false;
            case DEFAULT:
                return networkInfo.type != ConnectionType.NONE;
            case CELLULAR_IF_NOT_METERED:
                return networkInfo.type != ConnectionType.ROAMING
                        && !networkInfo.metered;
            case WIFI_ONLY:
                return networkInfo.type == ConnectionType.WIFI;
            default:
                Logger.error("NetworkManager", "Illegal mode: " + mode.name());
                throw new IllegalArgumentException("Illegal mode");
        }
    }
}
