/*
 * Turns an asynchronous storage query into a blocking one: a caller waits on the latch, and the
 * listener releases it after storing the records in the shared holder or after a failure.
 */
package lanrabex.events;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class SyncEventsListener implements EventsListener {
    public final EventsHolder eventsHolder;
    public final CountDownLatch latch;

    public SyncEventsListener(EventsHolder eventsHolder, CountDownLatch latch) {
        this.eventsHolder = eventsHolder;
        this.latch = latch;
    }

    @Override
    public final void onCompleted(long totalSize, List records) {
        // Assigned before countDown so the woken thread sees the records; on error the holder
        // keeps its previous value.
        this.eventsHolder.events = records;
        Logger.debug("EventManager", "Storage request completed (count = %d)", new Object[]{Integer.valueOf(records.size())});
        this.latch.countDown();
    }

    @Override
    public final void onError(Exception error) {
        this.latch.countDown();
        ErrorLogger.log("EventManager", "Storage request failed", error);
    }
}
