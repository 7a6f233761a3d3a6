/*
 * Tracks lock owners in the static EventLockWorker.waiters map and ties them to WorkManager. The
 * first acquire of a key registers it and enqueues one EventLockWorker request tagged
 * EventLockWorkTag. When the last key is released, EventLockWorker.releaseAll is invoked.
 */
package lanrabex.data;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ConcurrentHashMap;

import lanrabex.permission.Logger;
import ru.pelraro.notify.core.storage.EventLockWorker;

public final class WorkLockManager implements LockManager {
    public final Context context;

    public WorkLockManager(Context context) {
        this.context = context;
    }

    @Override
    public final void acquireLock(Object lock, boolean checkExpired, int timeout) {
        Logger.debug("EventLockWorker", "acquire " + lock);
        ConcurrentHashMap owners = EventLockWorker.waiters;
        // A key already present enqueues nothing, so repeated acquires of the same key share one
        // request.
        if (!owners.containsKey(lock)) {
            owners.put(lock, lock);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EventLockWorker.class)
                    .addTag("EventLockWorkTag").build();
            Logger.debug("EventLockWorker", "enqueue WorkRequest");
            WorkManager.getInstance(context).enqueue(request);
        }
    }

    @Override
    public final void releaseLock(Object lock) {
        ConcurrentHashMap owners = EventLockWorker.waiters;
        // Releasing a key that was never acquired only logs an error and leaves the map unchanged.
        if (owners.remove(lock) != null) {
            Logger.debug("EventLockWorker", "release owner %s", lock);
            if (owners.size() == 0) {
                EventLockWorker.releaseAll(context);
            }
        } else {
            Logger.error("EventLockWorker", "no actions to release for owner %s", lock);
        }
    }

    @Override
    public final void releaseAllLocks() {
        EventLockWorker.releaseAll(context);
    }
}
