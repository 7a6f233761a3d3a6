package lanrabex.component;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lanrabex.data.NotifyInstallation;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;

/**
 * Starts each test from a process without a core, and registers bus handlers the way components
 * do: on the dispatch thread. As a rule, it starts the core of each test and stops it after.
 */
public final class CoreTestSupport extends ExternalResource {

    private NotifyCore core;

    @Override
    protected void before() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the static holder first, so the core below is built fresh for this test.
        resetHolder();
        // Robolectric does not start WorkManager: each test gets one that runs work at once
        initWorkManager(context, Runnable::run);
        core = AppComponentHolder.getAppComponent(context).get();
    }

    @Override
    protected void after() {
        // Stops the worker threads, so none outlives the test into the next one.
        core.taskExecutor.workerQueue.shutdown();
    }

    public NotifyCore get() {
        return core;
    }

    public static void resetHolder() {
        // Static fields; without clearing them the next getAppComponent would return the previous
        // test's component.
        AppComponentHolder.componentHolder = null;
        AppComponentHolder.component = null;
        AppComponentHolder.initialized = false;
        AppComponentHolder.initializers.clear();
        // each test has its own files directory
        NotifyInstallation.installationFile = null;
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

    public static void onDispatchThread(Runnable action) throws Exception {
        // Executors.callable makes the task return null.
        onDispatchThread(Executors.callable(action));
    }

    /**
     * Runs on the dispatch thread of the started core, and gives back what it returns.
     */
    public static <T> T onDispatchThread(Callable<T> action) throws Exception {
        // Throws a TimeoutException if the dispatch thread has not run the task within 5 s.
        FutureTask<T> task = new FutureTask<>(action);
        AppComponentHolder.component.get().getDispatcher().post(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * Each message of the type adds {handling thread, payload} to the queue.
     */
    public static void register(MessageType type, Queue<Object[]> received) throws Exception {
        // The component is read on the calling thread before anything is posted.
        AppComponent component = AppComponentHolder.component;
        onDispatchThread(() -> component.getBus().register(Collections.singletonList(type),
                message -> received.add(new Object[]{Thread.currentThread(), MessageFactory.getPayload(message)})));
    }
}
