/*
 * Turns the stored events delivered through the EventsListener callbacks into a list of Android
 * Bundles and hands it to a NotificationApi.StoredEventListener. onCompleted maps each Event to
 * one Bundle whose entries are all strings. onError sends null to the same onReceived callback, so
 * the receiver has to treat null as a failed query and not as an empty result.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class EventsListenerAdapter implements EventsListener {

    public final NotificationApi.StoredEventListener listener;

    public EventsListenerAdapter(NotificationApi.StoredEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompleted(long count, List events) {
        // build result object
        Bundle bundle;
        // count is only an initial capacity hint. A value above Integer.MAX_VALUE wraps when
        // cast and may turn negative, which makes the ArrayList constructor throw.
        ArrayList<Bundle> result = new ArrayList<Bundle>((int) count);
        // The raw list is cast without a check, so an element that is not an Event throws
        // ClassCastException here, inside the loop.
        for (Event event : (List<Event>) events) {
            bundle = new Bundle();
            bundle.putString("key", event.key);
            bundle.putString("value", event.value);
            // Numbers are stored as decimal strings: count 3 becomes "3" and timestamp 1000
            // becomes "1000", so readers must parse them back.
            bundle.putString("count", Integer.toString(event.count));
            // The min, max and sum keys are written only when the matching field is non-null, so
            // readers must allow them to be missing; key, value, count and timestamp are always
            // written.
            if (event.minValue != null) {
                bundle.putString("min", Long.toString(event.minValue));
            }
            if (event.maxValue != null) {
                bundle.putString("max", Long.toString(event.maxValue));
            }
            if (event.sumValue != null) {
                bundle.putString("sum", Long.toString(event.sumValue));
            }
            bundle.putString("timestamp", Long.toString(event.timestamp));
            result.add(bundle);
        }
        listener.onReceived(result);
    }

    @Override
    public final void onError(Exception error) {
        // The error itself is dropped; the listener gets only null.
        listener.onReceived(null);
    }
}
