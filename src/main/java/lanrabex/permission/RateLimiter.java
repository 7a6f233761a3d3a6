package lanrabex.permission;

import android.os.SystemClock;

/**
 * Lets at most {@link #MAX_PER_SECOND} calls through in each one-second window and refuses the
 * rest.
 */
public final class RateLimiter {

    public static final int MAX_PER_SECOND = 100;

    private long windowStart = -1000L;
    private int count;

    public synchronized boolean tryAcquire() {
        final long now = SystemClock.elapsedRealtime();
        if (now - windowStart >= 1000L) {
            windowStart = now;
            count = 0;
        }
        return ++count <= MAX_PER_SECOND;
    }
}
