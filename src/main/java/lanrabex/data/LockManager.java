/*
 * Contract for taking and releasing locks keyed by an object, either one at a time or all at once.
 */
package lanrabex.data;

import androidx.annotation.NonNull;

public interface LockManager {
    void acquireLock(@NonNull Object lockKey, boolean checkHeartBeat, int delayMillis);

    void releaseLock(@NonNull Object lockKey);

    void releaseAllLocks();
}
