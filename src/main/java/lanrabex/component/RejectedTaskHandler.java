/*
 * Handles tasks that the core thread pool refuses. If the pool is shutting down or stopped, the
 * task is dropped with a debug log. Otherwise the refusal is treated as a fault: the owner's
 * listener is notified, then the process exits in crash mode or the error goes to the installed
 * NotifyCore handler.
 */
package lanrabex.component;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.permission.ErrorLogger;
import lanrabex.permission.ExceptionHandler;
import lanrabex.permission.Logger;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;

public final class RejectedTaskHandler
        implements
        RejectedExecutionHandler
{

    public final NotifyComponent owner;

    public RejectedTaskHandler(NotifyComponent owner) {
        this.owner = owner;
    }

    @Override
    public final void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        if (executor.isShutdown() || executor.isTerminating() || executor.isTerminated()) {
            Logger.debug("NotifyCore", "discard runnable %s on executor %s as it was shut down", r, executor);
        } else {
            // This exception is never thrown; it only carries a message and stack trace to the
            // listener and the handler.
            final Throwable ex = new IllegalStateException(String.format("discard runnable %s on executor %s as it was shut down", r, executor));
            Logger.debug("NotifyCore", "wrong lanrabex instance object state", ex);

            final UncaughtExceptionListener listener = owner.uncaughtListener;
            if (listener != null)
                listener.uncaughtException(null, ex);

            final ExceptionHandler handler = ErrorLogger.handler;
            // Terminate the process in this mode, otherwise pass the error to the installed handler
            if (AppComponentHolder.getComponentHolder().contextHolder.crashMode) {
                ex.printStackTrace();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.exit(1);
            } else if (handler != null) {
                ((NotifyCore) handler).onUnhandledException(ex);
            }
        }
    }
}
