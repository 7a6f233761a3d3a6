package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The API interface which can be used to collect and upload events (and linked data).
 */
public interface EventsCollector {
    /**
     * Collect next event.
     *
     * @param eventId event ID to collect
     */
    void collectEvent(@NonNull String eventId);

    /**
     * Collect next event and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param forced  is it required to upload now
     */
    void collectEvent(@NonNull String eventId, boolean forced);

    /**
     * Collect next event with list of parameters.
     *
     * @param eventId event ID to collect
     * @param params  parameters to append
     */
    void collectEvent(@NonNull String eventId, @NonNull Map<String, String> params);

    /**
     * Collect next event with list of parameters
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param params  parameters to append
     * @param forced  is it required to upload now
     */
    void collectEvent(@NonNull String eventId, @NonNull Map<String, String> params, boolean forced);


    /**
     * Collect next event with a value.
     *
     * @param eventId event ID to collect
     * @param eventValue parameter to append
     */
    void collectEvent(@NonNull String eventId, @NonNull Object eventValue);

    /**
     * Collect next event with a value
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param eventValue parameter to append
     * @param forced  is it required to upload now
     */
    void collectEvent(@NonNull String eventId, @NonNull Object eventValue, boolean forced);

    /**
     * Collect next event with a value and list of parameters.
     *
     * @param eventId event ID to collect
     * @param eventValue parameter to append
     * @param params  parameters to append
     */
    void collectEvent(@NonNull String eventId, @NonNull Object eventValue, @NonNull Map<String, String> params);

    /**
     * Collect next event with a value and list of parameters
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param eventValue parameter to append
     * @param params  parameters to append
     * @param forced  is it required to upload now
     */
    void collectEvent(@NonNull String eventId, @NonNull Object eventValue, @NonNull Map<String, String> params, boolean forced);


    /**
     * Collect next event with list of key-value objects.
     *
     * @param eventId event ID to collect
     * @param params  parameters to append
     * @deprecated use {@link #collectEvent(String, Map)} instead
     */
    @Deprecated
    void collectEventParams(@NonNull String eventId, @NonNull Map<String, String> params);

    /**
     * Collect next event with list of key-value objects
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param params  parameters to append
     * @param forced  is it required to upload now
     * @deprecated use {@link #collectEvent(String, Map, boolean)} instead
     */
    @Deprecated
    void collectEventParams(@NonNull String eventId, @NonNull Map<String, String> params, boolean forced);

    /**
     * Collect next event with list of key-value objects.
     *
     * @param eventId event ID to collect
     * @param objects  parameters to append
     * @deprecated use {@link #collectEvent(String, Map)} instead
     */
    @Deprecated
    void collectEventObjects(@NonNull String eventId, @NonNull Map<String, Object> objects);

    /**
     * Collect next event with list of key-value objects
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param objects parameters to append
     * @param forced  is it required to upload now
     * @deprecated use {@link #collectEvent(String, Map, boolean)} instead
     */
    @Deprecated
    void collectEventObjects(@NonNull String eventId, @NonNull Map<String, Object> objects, boolean forced);

    /**
     * Collect event with list of parameters.
     *
     * @param eventId event ID to collect
     * @param bundle       parameters to append
     * @deprecated use {@link #collectEvent(String, Map)} instead
     */
    @Deprecated
    void collectEvent(@NonNull String eventId, @NonNull Bundle bundle);

    /**
     * Collect event with list of parameters
     * and upload it immediately.
     *
     * @param eventId event ID to collect
     * @param bundle       parameters to append
     * @param forced       is it required to upload now
     * @deprecated use {@link #collectEvent(String, Map, boolean)} instead
     */
    @Deprecated
    void collectEvent(@NonNull String eventId, @NonNull Bundle bundle, boolean forced);

    /**
     * Collect a batch of events with parameters. Event id/key is a map to a parameter.
     *
     * @param params parameters to collect
     */
    void collectEventBatch(@NonNull Map<String, Object> params);

    /**
     * Collect a batch of events with parameters
     * and upload it immediately
     * Event id/key is a map to a parameter.
     *
     * @param params parameters to append
     * @param forced is it required to upload now
     */
    void collectEventBatch(@NonNull Map<String, Object> params, boolean forced);
}
