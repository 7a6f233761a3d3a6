/*
 * Turns a named action and a map of simple extras into a message and posts it from a WorkManager
 * job. enqueueAction stores the extras, plus the action name under "ACTION_NAME", in the request's
 * input Data and tags the request with that name. doWork copies the Data into a Bundle, resolves
 * the name to a MessageType, builds the message with MessageFactory and hands it to
 * AppComponentHolder.postAndWait. The job succeeds only when the name resolves and posting
 * returns.
 */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;

public class IntentProcessWorker extends Worker {

    public IntentProcessWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueAction(final Context context,
                                      final String actionName,
                                      final Map<String, ?> extras) {
        // TextUtils.isEmpty also covers null, so a null or empty name becomes the name of
        // MessageType.EMPTY and the tag and ACTION_NAME are never empty.
        final String action = actionName == null || TextUtils.isEmpty(actionName) ? MessageType.EMPTY.name() : actionName;
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(IntentProcessWorker.class);
        // ACTION_NAME is written after putAll, so an extras entry with that key is replaced by the
        // action name.
        Data data = new Data.Builder().putAll(extras != null ? (Map<String, Object>) extras : Collections.<String, Object>emptyMap())
                .putString("ACTION_NAME", action)
                .build();

        OneTimeWorkRequest request = builder.setInputData(data)
                .addTag(action)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public final Result doWork() {
        Logger.debug("IntentProcessWorker", "doWork " + getInputData());
        Context context = getApplicationContext();
        String actionName = getInputData().getString("ACTION_NAME");
        // The map also holds ACTION_NAME itself, so it is copied into the Bundle as a string like
        // any other extra.
        final Map<String, Object> param = getInputData().getKeyValueMap();
        Bundle extras = new Bundle();
        // Only String, Integer, Boolean, Byte, Long, Double and Float values are copied. Any other
        // type Data can hold, such as arrays, is logged and dropped.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                extras.putString(key, (String) value);
            } else if (value instanceof Integer) {
                extras.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                extras.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                extras.putByte(key, (Byte) value);
            } else if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                extras.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                extras.putFloat(key, (Float) value);
            } else {
                Logger.warn("IntentProcessWorker", "Skip param = " + entry);
            }
        }
        boolean success;
        // A missing or empty name ends the job as failure without posting anything.
        if (TextUtils.isEmpty(actionName)) {
            success = false;
        } else {
            Logger.verbose("IntentProcessHandler", "handle %s (extras: %s)",
                    actionName, AppUtils.bundleToString(extras));
            try {
                // valueOf бросает IllegalArgumentException для неизвестного типа сообщения
                Message message = MessageFactory.create(MessageType.valueOf(actionName), extras);
                AppComponentHolder.ensureInitialized(context).postAndWait(message);
                success = true;
            } catch (IllegalArgumentException e) {
                Logger.warn("IntentProcessHandler", "there is no type %s in allowed message types",
                        actionName);
                success = false;
            }
        }
        return success ? Result.success() : Result.failure();
    }

    @Override
    public final void onStopped() {
        Logger.debug("IntentProcessWorker", "onStopped");
        super.onStopped();
    }
}
