/*
 * Handles uncaught exceptions from core threads. It logs the error and notifies the listener
 * registered on the owning NotifyComponent. It then either ends the process when crash mode is on
 * or forwards the error to the installed NotifyCore handler.
 */
package lanrabex.component;

import ru.pelraro.notify.core.api.UncaughtExceptionListener;

import lanrabex.permission.ErrorLogger;
import lanrabex.permission.ExceptionHandler;
import lanrabex.permission.Logger;

public final class CoreUncaughtHandler
        implements
        Thread.UncaughtExceptionHandler
{

    public final NotifyComponent owner;

    public CoreUncaughtHandler(NotifyComponent owner) {
        this.owner = owner;
    }

    @Override
    public final void uncaughtException(final Thread t, final Throwable e) {
        Logger.debug("NotifyCore", e, "FATAL ERROR due to notify unhandled exception in thread %s (%d)", t.getName(), t.getId());

        // The listener is told first, in either mode, so it sees the error before any exit.
        final UncaughtExceptionListener listener = owner.uncaughtListener;
        if (listener != null)
            listener.uncaughtException(t, e);

        // The handler is read once into a local, so the null check and the call use the same
        // instance.
        final ExceptionHandler handler = ErrorLogger.handler;
        // Terminate the process in this mode, otherwise pass the error to the installed handler
        if (AppComponentHolder.getComponentHolder().contextHolder.crashMode) {
            e.printStackTrace();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException interrupted) {
                interrupted.printStackTrace();
            }
            System.exit(1);
        } else if (handler != null) {
            ((NotifyCore) handler).onUnhandledException(e);
        }
    }
}
