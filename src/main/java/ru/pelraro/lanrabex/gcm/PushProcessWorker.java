/*
 * Copies WorkManager input data into a string map, turning each value into text with toString and
 * keeping null values as null. GcmMessageProcessor.isValidPayload decides whether the payload is
 * processed. For a valid payload the worker posts up to three messages through AppComponentHolder
 * in a fixed order: server_info, then fetcher_info, then lanrabex_data. The lanrabex_data message
 * goes out as GCM_MESSAGE_RECEIVED, the type NotifyGcmHandler listens for.
 */
package ru.pelraro.lanrabex.gcm;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.gcm.GcmMessageProcessor;
import lanrabex.permission.Logger;

/**
 * Worker that turns push input data into messages on the core bus; it succeeds only when the
 * payload is recognized as a lanrabex message.
 */
public class PushProcessWorker extends Worker {

    public static int processedCount;

    public PushProcessWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result doWork() {

        final Context context = getApplicationContext();
        Map<String, Object> data = getInputData().getKeyValueMap();
        Map<String, String> resultData = new HashMap<>();
        if (data == null) {
            resultData = null;
        } else {
            for (Map.Entry<String, Object> entry: data.entrySet()) {
                // Non-string input values become text, so an integer 5 is passed on as "5".
                resultData.put(entry.getKey(), (entry.getValue() != null) ? entry.getValue().toString() : null);
            }
        }

        final boolean processed;
        // A null map from the branch above is passed to the validity check as it is.
        if (!GcmMessageProcessor.isValidPayload(resultData)) {
            processed = false;
        } else {
            String serverInfo = resultData.get("server_info");
            if (!TextUtils.isEmpty(serverInfo)) {
                Message message = MessageFactory.create(MessageType.GCM_SERVER_INFO_RECEIVED, serverInfo);
                // ensureInitialized runs before each post, so the component is set up even when
                // the worker starts it.
                AppComponentHolder.ensureInitialized(context).postAndWait(message);
            }

            String fetcherInfo = resultData.get("fetcher_info");
            if (!TextUtils.isEmpty(fetcherInfo)) {
                Message message = MessageFactory.create(MessageType.GCM_FETCHER_INFO_RECEIVED, fetcherInfo);
                AppComponentHolder.ensureInitialized(context).postAndWait(message);
            }

            // Unlike the two optional keys, this message is posted for every valid payload, even
            // when the value is empty. Parsing it is left to the handler of GCM_MESSAGE_RECEIVED.
            String lanrabexData = resultData.get("lanrabex_data");
            Logger.verbose("GcmMessageProcessor", "Message received with text %s", lanrabexData);
            Message message = MessageFactory.create(MessageType.GCM_MESSAGE_RECEIVED, lanrabexData);
            AppComponentHolder.ensureInitialized(context).postAndWait(message);
            processed = true;
        }

        // A payload that is not a lanrabex message is reported as a failure, so WorkManager does
        // not retry it.
        if (!processed){
            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public final void onStopped() {
        super.onStopped();
    }
}
