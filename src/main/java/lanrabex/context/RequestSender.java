package lanrabex.context;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import lanrabex.component.Initializable;
import lanrabex.component.NotifyCore;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.json.JsonParser;
import lanrabex.network.RequestExecutor;
import lanrabex.network.RequestFactory;
import lanrabex.permission.Logger;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * The request sender. Requests run on the core's background pool and their outcome is posted on
 * the bus: SERVER_ACTION_RESULT with the response, SERVER_ACTION_FAILURE with the request and the
 * error. Without network a request is kept, also in the store as an ActionDescriptor so that it
 * outlives the process, and sent when NETWORK_STATE_CHANGED reports the network back; a kept
 * request that a newer one with the same id replaces is given up with SERVER_ACTION_REMOVED.
 */
public final class RequestSender implements Initializable, MessageHandler, RequestExecutor {

    public static final String KEY_PENDING_REQUESTS = "notify_pending_requests";

    public final NotifyCore core;
    public final Lazy<NetworkManager> networkManager;
    public final Lazy<? extends KeyValueStore> store;
    public final MessageDispatcher bus;
    public final Lazy<RequestFactory> requestFactory;
    /**
     * Requests waiting for the network, by id. Only the dispatch thread touches it.
     */
    public final LinkedHashMap<String, RequestBase> pending = new LinkedHashMap<>();

    public RequestSender(NotifyCore core,
                           Lazy<NetworkManager> networkManager,
                           Lazy<? extends KeyValueStore> store,
                           MessageDispatcher bus,
                           Lazy<RequestFactory> requestFactory) {
        this.core = core;
        this.networkManager = networkManager;
        this.store = store;
        this.bus = bus;
        this.requestFactory = requestFactory;
    }

    /**
     * Runs on the dispatch thread: registers for network changes and takes back the requests a
     * previous process kept.
     */
    @Override
    public final void initialize() {
        bus.register(Collections.singletonList(MessageType.NETWORK_STATE_CHANGED), this);
        final String stored = store.get().getValue(KEY_PENDING_REQUESTS);
        if (!TextUtils.isEmpty(stored)) {
            // Each stored descriptor is rebuilt by the request factory. If two share an id, only
            // the last one is kept.
            for (ActionDescriptor descriptor : JsonParser.fromJson(stored, ActionDescriptor[].class)) {
                final RequestBase request = requestFactory.get().createRequest(descriptor);
                pending.put(request.getId(), request);
            }
            Logger.debug("RequestSender", "Restored %d requests", pending.size());
            // Nothing is sent here; restored requests go out from handleMessage on a
            // NETWORK_STATE_CHANGED carrying true.
            networkManager.get().scheduleNetworkStateChange();
        }
    }

    @Override
    public final void execute(@NonNull RequestBase request, int delayMillis) {
        // Even with a delay of 0, send runs later on the dispatch thread, the only thread that
        // touches pending.
        core.getDispatcher().postDelayed(() -> send(request), delayMillis);
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (MessageFactory.getType(message, "RequestSender") == MessageType.NETWORK_STATE_CHANGED) {
            // A payload other than Boolean.TRUE, including null, sends nothing and keeps the
            // requests.
            if (Boolean.TRUE.equals(MessageFactory.getPayload(message)) && !pending.isEmpty()) {
                // The requests are copied and pending is cleared and saved before sending, because
                // send puts a request straight back if the network is gone again.
                final List<RequestBase> requests = new ArrayList<>(pending.values());
                pending.clear();
                save();
                for (RequestBase request : requests) {
                    send(request);
                }
            }
            // NETWORK_STATE_CHANGED always counts as handled; any other type returns false.
            return true;
        }
        return false;
    }

    /**
     * On the dispatch thread: sends the request on the pool, or keeps it while there is no
     * network.
     */
    public final void send(RequestBase request) {
        if (!networkManager.get().hasNetwork()) {
            Logger.debug("RequestSender", "No network, keep %s request", request.getApiNameForStatistics());
            // save runs before the replaced request is reported, so the store already matches
            // pending when SERVER_ACTION_REMOVED is posted.
            final RequestBase replaced = pending.put(request.getId(), request);
            save();
            if (replaced != null) {
                bus.post(MessageFactory.create(MessageType.SERVER_ACTION_REMOVED, replaced));
            }
            networkManager.get().scheduleNetworkStateChange();
            return;
        }
        // The request runs on the pool, off the dispatch thread, and its outcome reaches others
        // only through the bus.
        core.taskExecutor.getExecutor().execute(() -> {
            try {
                final ResponseBase response = request.execute();
                bus.post(MessageFactory.create(MessageType.SERVER_ACTION_RESULT, response));
            } catch (Exception e) {
                Logger.warn("RequestSender", "%s request failed: %s", request.getApiNameForStatistics(), e);
                bus.post(MessageFactory.create(MessageType.SERVER_ACTION_FAILURE, request, e));
            }
        });
    }

    private void save() {
        final List<ActionDescriptor> descriptors = new ArrayList<>();
        for (RequestBase request : pending.values()) {
            descriptors.add(requestFactory.get().createDescriptor(request));
        }
        // An empty map removes the key rather than storing an empty list, so initialize finds
        // nothing and does not ask for a network state change.
        if (descriptors.isEmpty()) {
            store.get().removeValue(KEY_PENDING_REQUESTS).commit();
        } else {
            store.get().putValue(KEY_PENDING_REQUESTS, JsonParser.toJson(descriptors)).commit();
        }
    }
}
