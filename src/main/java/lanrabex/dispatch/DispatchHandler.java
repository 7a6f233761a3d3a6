package lanrabex.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lanrabex.component.AppComponentHolder;

public final class DispatchHandler extends Handler {

    public final MessageHandler handler;

    public DispatchHandler(Looper looper, MessageHandler handler) {
        super(looper);
        this.handler = handler;
    }

    /**
     * Messages sent the ordinary way reach the same handler as those posted through sendBlocking
     * or postAsync.
     */
    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        handler.handleMessage(message);
    }

    /**
     * Send message in current dispatcher thread. Current thread will be blocked until the message
     * is processed
     *
     * @param message message to handle
     */
    public final void sendBlocking(Message message) {
        Runnable forward = () -> {
            handler.handleMessage(message);
            // The message is recycled right after handling, so the handler must not keep it for
            // later use.
            message.recycle();
        };

        // On the dispatch thread itself a post would wait for its own thread, so it runs here.
        if (isOnDispatchThread()) {
            forward.run();
            return;
        }

        BlockingRunnable blocking = new BlockingRunnable(forward);

        // In debug builds, blocking the main thread fails fast instead of risking a frozen UI.
        if (AppComponentHolder.getComponentHolder().contextHolder.debugMode) {
            boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

            if (isMainThread) {
                throw new IllegalStateException("Blocking call from UI thread");
            }
        }

        // If post fails because the looper is quitting, the task never runs and the call returns
        // at once without waiting.
        if (post(blocking)) {
            synchronized (blocking) {
                // The loop guards against spurious wakeups; interrupts are swallowed, so the
                // caller waits until the task really finishes.
                while (!blocking.finished) {
                    try {
                        blocking.wait();
                    } catch (InterruptedException interruptedException) {
                    }
                }
            }
        }
    }

    /**
     * Send message in current dispatcher
     *
     * @param message message to handle
     */
    public final void postAsync(Message message) {
        // Returns immediately, and the post result is ignored, so a message is silently dropped
        // once the looper has quit.
        post(() -> {
            handler.handleMessage(message);
            message.recycle();
        });
    }

    /**
     * Check if current thread equals to looper thread.
     *
     * @return {@code true} if current thread is dispatch thread,
     * {@code false} otherwise.
     */
    public final boolean isOnDispatchThread() {
        return this.getLooper().getThread() == Thread.currentThread();
    }
}
