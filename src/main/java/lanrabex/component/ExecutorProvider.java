/*
 * Owns the core's background thread pool and a named worker queue, and gives both the same
 * uncaught exception handler. The first getExecutor call builds the pool and later calls reuse it.
 * Its threads come from BackgroundThreadFactory and refused tasks go to the supplied rejection
 * handler.
 */
package lanrabex.component;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lanrabex.dispatch.MessageHandler;

public final class ExecutorProvider {

    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    public ThreadPoolExecutor executor;
    public final RejectedExecutionHandler rejectedExecutionHandler;

    public final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    public final WorkerQueue workerQueue;

    public ExecutorProvider(
            Thread.UncaughtExceptionHandler exceptionHandler,
            RejectedExecutionHandler rejectHandler,
            MessageHandler dispatcher
    ) {
        uncaughtExceptionHandler = exceptionHandler;
        rejectedExecutionHandler = rejectHandler;
        workerQueue = new WorkerQueue("notify_core_worker", dispatcher, exceptionHandler);
    }

    public final synchronized ThreadPoolExecutor getExecutor() {
        // Lazy creation under the lock, so two threads calling at the same time share one pool.
        if (this.executor == null) {
            // The pool has three core threads, a maximum of 15 and a keep-alive of 120 seconds.
            // The LinkedBlockingQueue is unbounded, so once three threads are busy new tasks wait
            // in the queue and the pool does not grow past three.
            executor = new ThreadPoolExecutor(
                    3,
                    15,
                    120L,
                    keepAliveUnit,
                    new LinkedBlockingQueue<Runnable>()
            );
            // Even the core threads stop after 120 idle seconds, so an idle pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
            executor.setRejectedExecutionHandler(rejectedExecutionHandler);
            executor.setThreadFactory(new BackgroundThreadFactory(this));
        }
        return executor;
    }
}
