/*
 * Uploads stored statistics events to the Notify "instance/<id>/events" endpoint. getPostData asks
 * EventStorage for a batch, caps how many events are selected, and splits them into groups by time
 * bucket, group size and interval-closing events, optionally merging equal events.
 * buildRequestBody then turns the groups into JSON. If the body reaches 500000 bytes, the batch is
 * re-queried smaller and rebuilt, up to 100 times. The accepted body and its events are cached in
 * preparedJson and pendingEvents. parseJsonAnswer moves pendingEvents to sentEvents on a valid
 * reply, and execute turns an empty batch into a successful response.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lanrabex.api.ApiRequestBase;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.data.KeyValueStore;
import lanrabex.events.AppConfig;
import lanrabex.events.EventStorage;
import lanrabex.eventsdb.EventCollectorState;
import lanrabex.json.JsonParser;
import lanrabex.permission.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ErrorKind;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Send user statistics to Notify
 */
public final class EventsApiRequest extends ApiRequestBase {

    private static final String TAG = "EventsApiRequest";

    /**
     * Signals that there is nothing to upload; execute catches it and returns an OK response
     * instead of failing.
     */
    static class EmptyEventsException extends ClientException {
        public EmptyEventsException() {
            super("No data for events request provided", ErrorKind.DEFAULT);
        }
    }

    // region Constructor

    public EventsApiRequest(@NonNull ApplicationEnvironment appEnvironment,
                            @NonNull NetworkManager networkManager,
                            @NonNull AppConfig appInfo,
                            @NonNull CoreState coreState,
                            @NonNull NotifyApiSettings apiSettings,
                            @NonNull EventStorage eventsProvider) {
        super(appEnvironment, networkManager, coreState, new ConstantRequestData("events", null));
        this.appInfo = appInfo;
        this.apiSettings = apiSettings;
        this.eventsProvider = eventsProvider;
    }

    // endregion
    // region ApiRequestBase

    @Override
    public final String getApiNameForStatistics() {
        return "events";
    }

    @Override
    public final String getMethodName() {
        // Gives "instance/<id>/events", where id comes from the request context set up by the base
        // class.
        return String.format("%s/%s/%s", "instance", requestContext.getId(), "events");
    }

    @Override
    public final byte[] getPostData() throws ClientException {
        Integer maxEventsPerUpload;
        int eventsCountToQuery;
        // The query size is at least 500 and the upload cap at least 200, so a setting below these
        // is raised. For example, a setting of 300 queries 500 events and selects up to 300.
        if ((maxEventsPerUpload = apiSettings.getMaxEventsPerUpload()) == null) {
            eventsCountToQuery = 500;
        } else {
            eventsCountToQuery = Math.max(500, maxEventsPerUpload);
        }

        LinkedList<Event> lastUsedEvents = pendingEvents;
        // The previously accepted events are passed to storage so it can hand back the same list.
        List<Event> events = eventsProvider.queryTemporaryEventsSync(eventsCountToQuery, lastUsedEvents);
        if (events.isEmpty()) {
            Logger.warn(TAG, "There are no available events for upload");
            throw new EmptyEventsException();
        }

        // This is a reference comparison: the cached body is reused only when storage returns the
        // very list instance that was passed to it.
        if (events == lastUsedEvents && preparedJson != null) {
            Logger.debug(TAG, "Use already prepared json (events (size: %d) are equal)", pendingEvents.size());
            return preparedJson;
        }

        // reset data
        pendingEvents = null;
        // Both caches are cleared before rebuilding, so a failure below leaves no body paired with
        // the wrong events.
        preparedJson = null;

        int maxEventsCountToUpload;
        if (maxEventsPerUpload == null) {
            maxEventsCountToUpload = 200;
        } else {
            maxEventsCountToUpload = Math.max(200, maxEventsPerUpload);
        }

        // With aggregation on, equal events in one group are merged into a single queued entry.
        boolean useAggregation = apiSettings.isFeatureEnabled("notify_use_aggregation");
        Long splitIntervalInMillis = apiSettings.getEventsSplitInterval();

        // Each pass groups the current batch and builds the JSON. An oversized result shrinks the
        // query and loops again, and 100 oversized passes end in a ClientException.
        final int AVAILABLE_JSON_SIZE = 500000;
        for (int i = 0; i < 100; i++) {
            Logger.debug(TAG, "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)",
                    eventsCountToQuery, maxEventsCountToUpload, splitIntervalInMillis, useAggregation);
            LinkedList<Event> eventsForUpload = new LinkedList<>();
            LinkedList<Event> rejectedEvents = new LinkedList<>();
            List<EventCollectorState> filteredEvents;
            if (events.isEmpty()) {
                filteredEvents = Collections.emptyList();
            } else {
                eventsForUpload.clear();
                rejectedEvents.clear();
                Logger.debug("EventFilter", "Filter input events count: %d", events.size());
                LinkedList<EventCollectorState> groups = new LinkedList<>();
                EventCollectorState group = new EventCollectorState();
                // The first group starts at the first event's timestamp, so that event always
                // joins it.
                group.firstTimestamp = events.get(0).timestamp;
                long splitInterval;
                // A null or zero setting falls back to one day. Events share a bucket when
                // timestamp / splitInterval matches. With one day, timestamps 86399999 and
                // 86400000 fall into buckets 0 and 1 and so into different groups.
                if (splitIntervalInMillis != null && splitIntervalInMillis != 0L) {
                    splitInterval = splitIntervalInMillis;
                } else {
                    splitInterval = DateUtils.DAY_IN_MILLIS;
                }
                int selectedCount = 0;
                Event previousEvent = null;
                for (Event event : events) {
                    // Once the cap is reached, every later event is rejected. It is left out of
                    // both the groups and eventsForUpload.
                    if (selectedCount >= maxEventsCountToUpload) {
                        rejectedEvents.add(event);
                        continue;
                    }
                    eventsForUpload.add(event);
                    boolean previousClosesGroup = previousEvent != null
                            && previousEvent.intervalEnd != null && previousEvent.intervalEnd;
                    // a new group starts on another split interval, on a full group
                    // or after an event that closes its group
                    if (event.timestamp / splitInterval == group.firstTimestamp / splitInterval
                            && group.queue.size() < 1000 && !previousClosesGroup) {
                        // Events merged by join do not raise selectedCount, so the cap limits
                        // queued entries, not raw events. Merged events still go into
                        // eventsForUpload.
                        if (useAggregation) {
                            // The event itself is the map key, so Event's equality decides which
                            // events merge within the group.
                            Event existingEvent = group.aggregatedEvents.get(event);
                            if (existingEvent == null) {
                                group.queue.add(event);
                                selectedCount++;
                                group.aggregatedEvents.put(event, event);
                            } else {
                                existingEvent.join(event);
                            }
                        } else {
                            group.queue.add(event);
                            selectedCount++;
                        }
                    } else {
                        // The finished group is kept only if it has queued events. The current
                        // event then opens the new group, which also starts a fresh aggregation
                        // map.
                        if (!group.queue.isEmpty()) {
                            group.lastTimestamp = group.queue.getLast().timestamp;
                            groups.add(group);
                        }
                        group = new EventCollectorState();
                        group.firstTimestamp = event.timestamp;
                        group.queue.add(event);
                        selectedCount++;
                        if (useAggregation) {
                            group.aggregatedEvents.put(event, event);
                        }
                    }
                    // Keys and values are both the session id, so each session appears once per
                    // group however many of its events arrive.
                    group.sessions.put(event.sessionId, event.sessionId);
                    previousEvent = event;
                }
                // The last open group is never closed inside the loop, so it is added here.
                if (!group.queue.isEmpty()) {
                    group.lastTimestamp = group.queue.getLast().timestamp;
                    groups.add(group);
                }
                Logger.debug("EventFilter", "Process completed(selected: %d, rejected: %d)",
                        eventsForUpload.size(), rejectedEvents.size());
                Logger.debug("EventFilter", "Filter output event groups count: %d", groups.size());
                for (EventCollectorState outputGroup : groups) {
                    Logger.debug("EventFilter", "Filter output event group size: %d", outputGroup.queue.size());
                }
                filteredEvents = groups;
            }
            // An empty group list is rejected before a body is built.
            if (filteredEvents.isEmpty()) {
                throw new IllegalArgumentException("Groups can't be empty");
            }

            try {
                byte[] builtJson = buildRequestBody(filteredEvents);
                if (builtJson.length >= AVAILABLE_JSON_SIZE) {
                    // Divides by the size ratio but by at least 2. For example, 1200000 bytes
                    // gives a ratio of 2, and 500 events becomes 250. 1700000 bytes gives 3, so
                    // 500 becomes 166.
                    eventsCountToQuery /= Math.max(builtJson.length / AVAILABLE_JSON_SIZE, 2);
                    if (eventsCountToQuery == 0) {
                        throw new ClientException("Failed to adjust json size", ErrorKind.DEFAULT);
                    }

                    // requery with new size
                    events = eventsProvider.queryTemporaryEventsSync(eventsCountToQuery, null);
                    // The re-query passes null, so the smaller batch is not matched against the
                    // cached events.
                    if (events.isEmpty()) {
                        Logger.warn(TAG, "There are no available events for upload");
                        throw new EmptyEventsException();
                    }

                    Logger.warn(TAG, "Json data size: %d (max: %d, max count: %d)",
                            builtJson.length, AVAILABLE_JSON_SIZE, eventsCountToQuery);
                } else {
                    // Caches what was accepted: the events selected this pass, merged ones
                    // included, and their body. A later call with the same list from storage
                    // reuses them.
                    pendingEvents = eventsForUpload;
                    preparedJson = builtJson;
                    return builtJson;
                }
            } catch (final JSONException ex) {
                throw new ClientException(ex);
            } catch (UnsupportedEncodingException ex) {
                throw new ClientException(ex.toString(), ErrorKind.DEFAULT);
            }
        }

        throw new ClientException("Failed to adjust json size (after all iterations)", ErrorKind.DEFAULT);
    }

    @Override
    public final ResponseBase parseJsonAnswer(String entityString) {
        // The parsed response decides whether the pending events count as sent.
        EventsApiResponse response = JsonParser.fromJson(entityString, EventsApiResponse.class);
        if (response.isValid()) {
            // sentEvents is set only after a valid reply, so it holds just the events carried by
            // an accepted body.
            sentEvents = pendingEvents;
        }
        return response;
    }

    @Override
    public final ResponseBase execute() throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        EventsApiResponse response;
        try {
            // An EmptyEventsException, which getPostData throws when storage yields no events, is
            // turned below into an OK response tied to this request.
            response = (EventsApiResponse) super.execute();
        } catch (EmptyEventsException ex) {
            response = new EventsApiResponse();
            response.markOk();
            response.request = this;
        }
        return response;
    }

    // endregion
    // region Data

    public final AppConfig appInfo;
    public final EventStorage eventsProvider;
    public final NotifyApiSettings apiSettings;

    /**
     * Volatile so that a write after a valid reply is visible to readers on other threads.
     */
    public volatile LinkedList<Event> sentEvents;
    /**
     * The cached request body matching pendingEvents, or null after a reset.
     */
    public byte[] preparedJson;
    public LinkedList<Event> pendingEvents;

    // endregion

    // region json

    public final byte[] buildRequestBody(List<EventCollectorState> groups)
            throws JSONException, UnsupportedEncodingException {
        final JSONObject parentJson = new JSONObject();

        // The cached device info path is used only in debug mode and only when debug settings
        // exist.
        final KeyValueStore cache = coreState.getDebugSettings();
        if (coreState.debugMode && cache != null) {
            InstanceRequest.putDeviceInfoCached(parentJson, requestContext, apiSettings, appInfo, cache);
        } else {
            InstanceRequest.putDeviceInfo(parentJson, requestContext, apiSettings, appInfo);
        }

        final JSONArray groupsJson = new JSONArray();
        // Each group becomes one object holding its sessions, session_count, a from/to interval
        // and its events.
        parentJson.put("groups", groupsJson);


        final String KEY_EVENT_LAST_CODE_AND_VALUE_TS = "last_ts";
        final String KEY_EVENT_LAST_USED_SESSION = "last_session";

        for (EventCollectorState eventCollectorState : groups) {
            JSONObject sessionsParentJson = new JSONObject();
            groupsJson.put(sessionsParentJson);

            JSONArray sessionsJson = new JSONArray();
            for (String sessionId : eventCollectorState.sessions.values()) {
                sessionsJson.put(sessionId);
            }
            sessionsParentJson.put("sessions", sessionsJson);
            sessionsParentJson.put("session_count", eventCollectorState.sessions.size());

            JSONObject intervalJson = new JSONObject();
            sessionsParentJson.put("interval", intervalJson);

            intervalJson.put("from", eventCollectorState.firstTimestamp);
            intervalJson.put("to", eventCollectorState.lastTimestamp);

            JSONArray eventsJson = new JSONArray();
            sessionsParentJson.put("events", eventsJson);

            for (Event event : eventCollectorState.queue) {
                JSONObject eventJson = new JSONObject();
                eventsJson.put(eventJson);
                eventJson.put("name", event.key);
                if (event.value != null) {
                    eventJson.put("value", event.value);
                }
                if (event.properties != null && !event.properties.isEmpty()) {
                    JSONArray propertiesJson = new JSONArray();
                    for (Event.Property property : event.properties) {
                        JSONObject propertyJson = new JSONObject();
                        if (property.getName() != null) {
                            propertyJson.put("name", property.getName());
                        }
                        if (property.getValue() != null) {
                            propertyJson.put("value", property.getValue());
                        }
                        propertiesJson.put(propertyJson);
                    }
                    eventJson.put("properties", propertiesJson);
                }

                // Bit 0 of flags marks an internal event; any other value is sent as a user event.
                boolean internal = (event.flags & 1) == 1;
                if (internal) {
                    eventJson.put("type", "internal");
                } else {
                    eventJson.put("type", "user");
                }

                if (Event.isAggregated(event.flags)) {
                    eventJson.put("storage", "property");
                } else {
                    eventJson.put("storage", "event");
                }


                // The timestamp is written only when positive, under "last_ts".
                if (event.timestamp > 0) {
                    eventJson.put(KEY_EVENT_LAST_CODE_AND_VALUE_TS, event.timestamp);
                }
                // For merged events, count and the optional sum, max and min carry the totals
                // built up by join.
                eventJson.put("count", event.count);
                if (event.sumValue != null) {
                    eventJson.put("sum", event.sumValue);
                }
                if (event.maxValue != null) {
                    eventJson.put("max", event.maxValue);
                }
                if (event.minValue != null) {
                    eventJson.put("min", event.minValue);
                }
                // The session id goes under "last_session" only when it is non-empty.
                if (!TextUtils.isEmpty(event.sessionId)) {
                    eventJson.put(KEY_EVENT_LAST_USED_SESSION, event.sessionId);
                }

                final String metadata = event.metadata;
                if (!TextUtils.isEmpty(metadata)) {
                    try {
                        // Metadata that parses as a JSON object is nested as an object. Otherwise
                        // the parse exception falls back to the raw string.
                        eventJson.put("metadata", new JSONObject(metadata));
                    } catch (JSONException ex) {
                        eventJson.put("metadata", metadata);
                    }
                }
            }
        }

        // getBytes with a charset name declares UnsupportedEncodingException, which getPostData
        // wraps in a ClientException.
        return parentJson.toString().getBytes("UTF-8");
    }

    // endregion
}
