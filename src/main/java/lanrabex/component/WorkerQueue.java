package lanrabex.component;

import android.os.HandlerThread;

import lanrabex.dispatch.DispatchHandler;
import lanrabex.dispatch.MessageHandler;

/**
 * A named thread with its own looper whose DispatchHandler hands every message to one
 * MessageHandler. The thread starts on the first getHandler().
 */
public final class WorkerQueue {

    public final String name;
    public final MessageHandler messageHandler;
    public final Thread.UncaughtExceptionHandler exceptionHandler;
    /**
     * Null until the thread is started.
     */
    public volatile DispatchHandler handler;

    public WorkerQueue(String name, MessageHandler messageHandler, Thread.UncaughtExceptionHandler exceptionHandler) {
        this.name = name;
        this.messageHandler = messageHandler;
        this.exceptionHandler = exceptionHandler;
    }

    public final DispatchHandler getHandler() {
        // The volatile read skips the lock once the handler is set. The second read inside the
        // lock keeps two callers from starting two threads.
        DispatchHandler current = handler;
        if (current == null) {
            synchronized (this) {
                current = handler;
                if (current == null) {
                    HandlerThread thread = new HandlerThread(name);
                    // An error thrown by a message ends the thread and goes to this handler.
                    thread.setUncaughtExceptionHandler(exceptionHandler);
                    thread.start();
                    // getLooper waits until the new thread has prepared its looper, so the handler
                    // is never built without one.
                    current = handler = new DispatchHandler(thread.getLooper(), messageHandler);
                }
            }
        }
        return current;
    }

    /**
     * Lets the messages already queued run, then ends the thread; later messages are dropped.
     */
    public final void shutdown() {
        final DispatchHandler current = handler;
        if (current != null) {
            // With no handler the thread never started and there is nothing to stop. The handler
            // stays set after quitting, so getHandler does not start a new thread.
            current.getLooper().quitSafely();
        }
    }
}
