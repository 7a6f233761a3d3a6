/*
 * Builds the threads of the ExecutorProvider pool, each with a numbered name, priority 8 and the
 * provider's uncaught exception handler.
 */
package lanrabex.component;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackgroundThreadFactory implements ThreadFactory {

    public final ExecutorProvider pool;

    public final AtomicInteger threadCounter;

    public BackgroundThreadFactory(ExecutorProvider pool) {
        this.pool = pool;
        this.threadCounter = new AtomicInteger(0);
    }

    @Override
    public final Thread newThread(Runnable r) {
        final Thread thread = new Thread(r);
        // The counter is atomic, so concurrent calls never reuse a suffix; the first thread gets
        // 1, the next 2.
        thread.setName("notify_core_background_worker" + threadCounter.incrementAndGet());
        thread.setPriority(8);
        thread.setUncaughtExceptionHandler(pool.uncaughtExceptionHandler);
        return thread;
    }
}
