package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Callbacks run on a worker thread; count is the number of events found, which a count query
 * reports with an empty list.
 */
public interface EventsListener {

    @WorkerThread
    void onCompleted(final long count, @NonNull final List<Event> events);

    @WorkerThread
    void onError(final Exception error);

}
