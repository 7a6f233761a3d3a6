package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Callbacks run on a worker thread; max_id is the highest stored id covered by the events list.
 */
public interface EventsListener {

    @WorkerThread
    void onCompleted(final long max_id, @NonNull final List<Event> events);

    @WorkerThread
    void onError(final Exception error);

}
