package lanrabex.permission;

import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * Lets at most {@link #MAX_PER_SECOND} calls through in each one-second window and refuses the
 * rest.
 */
public final class RateLimiter {

    public static final int MAX_PER_SECOND = 100;

    /**
     * Starting one second back lets the first call open a window even while elapsedRealtime is
     * still under a second.
     */
    private long windowStart = -DateUtils.SECOND_IN_MILLIS;
    private int count;

    public synchronized boolean tryAcquire() {
        final long now = SystemClock.elapsedRealtime();
        if (now - windowStart >= DateUtils.SECOND_IN_MILLIS) {
            windowStart = now;
            count = 0;
        }
        // Refused calls still raise the count, which resets only when a new window opens.
        return ++count <= MAX_PER_SECOND;
    }
}
