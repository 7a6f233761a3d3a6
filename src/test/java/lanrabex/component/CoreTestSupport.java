package lanrabex.component;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;

/**
 * Starts each test from a process without a core, and registers bus handlers the way components
 * do: on the dispatch thread.
 */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    public static void resetHolder() {
        AppComponentHolder.componentHolder = null;
        AppComponentHolder.component = null;
        AppComponentHolder.initialized = false;
        AppComponentHolder.initializers.clear();
    }

    /**
     * Robolectric does not start WorkManager: each test gets one that runs work at once.
     */
    public static void initWorkManager(Context context) {
        initWorkManager(context, Runnable::run);
    }

    /**
     * Work runs on the given executor; the host's runs it on background threads, where a worker
     * that waits (EventLockWorker) holds neither the test's thread nor the dispatch thread.
     */
    public static void initWorkManager(Context context, Executor executor) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(executor)
                .setTaskExecutor(Runnable::run)
                .build();
        // The test database allows the main-thread queries that the synchronous executors make.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    public static void onDispatchThread(NotifyCore core, Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<>(action, null);
        core.getDispatcher().post(task);
        task.get(5, TimeUnit.SECONDS);
    }

    /**
     * Each message of the type adds {handling thread, payload} to the queue.
     */
    public static void register(MessageType type, Queue<Object[]> received) throws Exception {
        AppComponent component = AppComponentHolder.component;
        onDispatchThread(component.get(), () -> component.getBus().register(Collections.singletonList(type),
                message -> received.add(new Object[]{Thread.currentThread(), MessageFactory.getPayload(message)})));
    }
}
