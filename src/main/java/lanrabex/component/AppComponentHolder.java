/*
 * Holds the process-wide dependency graph and the entry points that start it. getComponentHolder
 * and getAppComponent each build one shared instance lazily, using double-checked locking on the
 * class. getAppComponent also stores the application context into the shared CoreState.
 * ensureInitialized runs the queued initializers once and then returns the core, and postMessage
 * and loadInAppData both go through it. A push message becomes a WorkManager job only when an
 * installation marker file exists, and requestInAppData runs the in-app data request on the core's
 * task executor.
 */
package lanrabex.component;

import android.content.Context;
import android.os.Message;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import dagger.internal.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lanrabex.activity.ActivityDataSource;
import lanrabex.data.FileStateChecker;
import lanrabex.data.NotifyInstallation;
import lanrabex.data.VerifyInstallationChecker;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.gcm.PushProcessWorker;

public abstract class AppComponentHolder {
    /**
     * Both component fields are volatile so that a thread skipping the lock in the double-checked
     * getters sees a fully built object.
     */
    public static volatile NotifyComponent componentHolder;
    public static volatile AppComponentImpl component;
    public static volatile boolean initialized = false;
    /**
     * ensureInitialized runs these in list order under the class lock. Entries added after
     * initialized becomes true are never run.
     */
    public static final LinkedList<Runnable> initializers = new LinkedList<>();

    public static AppComponent getAppComponent(Context context) {
        if (component == null) {
            synchronized (AppComponentHolder.class) {
                if (component == null) {
                    NotifyComponent holder = getComponentHolder();
                    // Only the first caller's context is used, and only its application context is
                    // kept, so an Activity passed in is not retained.
                    holder.contextHolder.appContext = context.getApplicationContext();
                    component = new AppComponentImpl(Preconditions.checkNotNull(holder));
                }
            }
        }
        return component;
    }

    public static NotifyComponent getComponentHolder() {
        if (componentHolder == null) {
            synchronized (AppComponentHolder.class) {
                if (componentHolder == null) {
                    componentHolder = new NotifyComponent();
                }
            }
        }
        return componentHolder;
    }

    public static CoreState getConfig() {
        return getComponentHolder().contextHolder;
    }

    /**
     * Сообщает уже созданному компоненту об изменении стартовой конфигурации
     */
    public static void notifyConfigChanged() {
        // The volatile field is read once into a local so the null check and the call see the same
        // instance. If no component exists yet, nothing happens.
        AppComponentImpl current = component;
        if (current != null) {
            current.get().onApplicationStartConfigChanged();
        }
    }

    public static void initializeAsync(Context context) {
        // Runs initialization off the calling thread. The returned future is discarded, so
        // failures are not reported to the caller. The executor ends its thread once the task
        // is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            ensureInitialized(context);
        });
        executor.shutdown();
    }

    public static NotifyCore ensureInitialized(Context context) {
        if (!initialized) {
            synchronized (AppComponentHolder.class) {
                if (!initialized) {
                    for (Runnable initializer : initializers) {
                        initializer.run();
                    }
                    // The flag is set only after every initializer has returned. If one throws,
                    // the flag stays false and the next call reruns the whole list from the start.
                    initialized = true;
                }
            }
        }
        return getAppComponent(context).get();
    }

    public static void postMessage(Context context, Message message) {
        ensureInitialized(context).post(message);
    }

    /**
     * Проверяет наличие установки SDK
     *
     * @param context context
     * @return {@code true} если имеется, иначе {@code false}
     */
    public static boolean hasInstallation(Context context) {
        FileStateChecker checker = NotifyInstallation.fileChecker;
        // The installation file path is built on the first call and cached in a static field.
        if (NotifyInstallation.installationFile == null) {
            NotifyInstallation.installationFile = new File(AppUtils.getInternalDir(context), "NOTIFY_INSTALLATION");
        }
        // Returns true if either marker exists: NOTIFY_INSTALLATION, checked through fileChecker,
        // or VERIFY_INSTALLATION, checked through VerifyInstallationChecker.
        return checker.exists(NotifyInstallation.installationFile)
                || VerifyInstallationChecker.instance.exists(new File(AppUtils.getInternalDir(context), "VERIFY_INSTALLATION"));
    }

    public static void handlePushMessage(Context context, Map<String, String> data) {
        Logger.debug("InternalFactory", "message received with data %s", data);
        if (hasInstallation(context)) {
            HashMap<String, String> copy = new HashMap<>(data);
            Data.Builder builder = new Data.Builder();
            for (Map.Entry<String, String> entry : copy.entrySet()) {
                builder.putString(entry.getKey(), entry.getValue());
            }
            // Every payload pair becomes a string entry in the worker's input Data. WorkManager
            // rejects Data whose serialized size exceeds Data.MAX_DATA_BYTES by throwing
            // IllegalStateException, so an oversized push fails here.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushProcessWorker.class)
                    .setInputData(new Data.Builder().putAll(builder.build()).build())
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        } else {
            Logger.info("InternalFactory", "No installation found, ignore push message intent");
        }
    }

    /**
     * The returned Future completes only after loadInAppData returns, and so only after asyncTask
     * has run.
     */
    public static Future requestInAppData(Context activity, String messageToken, ActivityDataSource dataSource, Runnable asyncTask) {
        // Runs on the core's task executor; the landing activity is only needed as a Context.
        return getAppComponent(activity).get().taskExecutor.getExecutor().submit(() -> {
            loadInAppData(activity, messageToken, dataSource, asyncTask);
        });
    }

    // runnable вызывается всегда, даже при ошибке запроса
    public static void loadInAppData(Context context, String messageToken, ActivityDataSource data, Runnable runnable) {
        try {
            // The request-data message is nested inside a delayed-state message, and both carry
            // the same messageToken.
            Message message = MessageFactory.create(MessageType.NOTIFY_STATE_DELAYED_MESSAGE, messageToken,
                    MessageFactory.create(MessageType.NOTIFY_MANAGER_REQUEST_DATA, messageToken, data));
            ensureInitialized(context).postAndWait(message);
        } catch (Exception e) {
            Logger.error("InternalFactory", "Failed request inapp data", e);
        } finally {
            // An exception thrown by the runnable itself is not caught here and reaches the
            // caller.
            runnable.run();
        }
    }
}
