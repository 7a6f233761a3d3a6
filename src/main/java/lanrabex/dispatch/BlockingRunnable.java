package lanrabex.dispatch;

/**
 * Thread.join does not work for {@link android.os.Handler} it is necessary to block the calling thread using
 * additional synchronization through the {@link Object#wait()}
 */
public final class BlockingRunnable implements Runnable {

    public final Runnable task;
    /**
     * Written and read only under this object's monitor, which is what makes the waiting thread
     * see the update.
     */
    public boolean finished = false;

    public BlockingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } finally {
            synchronized (this) {
                finished = true;
                this.notifyAll();
            }
        }
    }
}
