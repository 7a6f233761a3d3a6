/*
 * WorkManager job that checks the current connection type once per run and reacts in one of three
 * ways. When some connection is present, it posts a NETWORK_STATE_CHANGED message carrying TRUE
 * through AppComponentHolder. If posting throws, the work fails. With no connection, it asks
 * WorkManager to retry later.
 */
package ru.pelraro.lanrabex.utils.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.permission.Logger;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.network.ConnectionType;
import lanrabex.network.NetworkInfo;
import lanrabex.network.NetworkInfoProvider;

public class NetworkStateWorker extends Worker {

    /**
     * Converting seconds to seconds leaves the value unchanged at 10.
     */
    public static final long DELAY_SECONDS = TimeUnit.SECONDS.toSeconds(10L);
    public static int counter;

    public NetworkStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    @WorkerThread
    public Result doWork() {
        NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(getApplicationContext());
        Logger.log("NetworkStateWorker", "Network changed to " + networkInfo.type.name());

        // Only ConnectionType.NONE counts as offline; every other type, whatever its limits, is
        // treated as connected.
        boolean hasNetwork = networkInfo.type != ConnectionType.NONE;

        if (hasNetwork) {
            try {
                AppComponentHolder.postMessage(
                        getApplicationContext(),
                        MessageFactory.create(MessageType.NETWORK_STATE_CHANGED, Boolean.TRUE)
                );
                return Result.success();
            } catch (Throwable e) {
                Logger.log("NetworkStateWorker", "failed to process network state change", e);
                return Result.failure();
            }
        } else {
            // no network, schedule another try
            return Result.retry();
        }
    }
}
