/*
 * Keeps a WorkManager job running while the shared waiters map has entries, so the process stays
 * alive for work still in progress. doWork waits on the map's monitor for up to 30 seconds at a
 * time and rechecks the map. It ends when the map is empty, when the thread is interrupted, or
 * when the time limit counted from construction runs out. releaseAll empties the map, wakes any
 * waiting worker and cancels all work tagged "EventLockWorkTag".
 */
package ru.pelraro.notify.core.storage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.ConcurrentHashMap;

import lanrabex.permission.Logger;

/**
 * Рабочий для блокировки времени выполнения необходимых операций
 */
public class EventLockWorker extends Worker {

    /**
     * Shared by all instances; doWork reads only its size, and its monitor is the object that
     * doWork waits on and releaseAll notifies.
     */
    public static final ConcurrentHashMap waiters = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of construction, the base for the five-minute limit in doWork.
     */
    public final long startTime;

    public EventLockWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        Logger.verbose("EventLockWorker", "Initialized");
        startTime = System.currentTimeMillis();
    }

    public static void releaseAll(Context context) {
        Logger.verbose("EventLockWorker", "releaseAll");
        waiters.clear();
        // The map is cleared before the notify, so a woken worker sees size zero and its loop ends
        // with success unless the time limit trips first.
        synchronized (waiters) {
            waiters.notifyAll();
        }
        // Cancelling by tag also stops running workers with that tag, and WorkManager reports this
        // to them through onStopped.
        WorkManager.getInstance(context).cancelAllWorkByTag("EventLockWorkTag");
    }

    @Override
    public final void onStopped() {
        Logger.verbose("EventLockWorker", "onStopped");
        super.onStopped();
    }

    /**
     * Holds the work, and with it the process, until every lock is released or five minutes have
     * passed.
     */
    @NonNull
    @Override
    public final Result doWork() {
        boolean successKeepAliveWait = true;
        Logger.verbose("EventLockWorker", "wait task started");
        while (waiters.size() > 0) {
            Logger.verbose("EventLockWorker", "wait task loop " + waiters.size());
            try {
                // The size is checked again under the lock, so a release that came before the wait
                // is not missed.
                synchronized (waiters) {
                    if (waiters.size() > 0) {
                        // The 30-second bound makes the elapsed-time check run at least twice a
                        // minute even when no notify arrives.
                        waiters.wait(30000L);
                    }
                }
            } catch (InterruptedException ex) {
                Logger.debug("EventLockWorker", "wait task failed", ex);
                successKeepAliveWait = false;
                break;
            }

            long elapsedTime = System.currentTimeMillis() - startTime;
            // A negative value covers a clock set backwards: a start of 1,000,000 ms and a clock
            // now at 900,000 ms gives -100,000, which also ends the wait as failure.
            if (elapsedTime < 0 || elapsedTime > 300000L) {
                Logger.verbose("EventLockWorker", "wait task for keep alive operation expired");
                successKeepAliveWait = false;
                break;
            }
        }
        Logger.verbose("EventLockWorker", "wait task completed");
        // Success only when the loop ended because the map was empty, including when it was empty
        // from the start.
        return successKeepAliveWait ? Result.success() : Result.failure();
    }

}
