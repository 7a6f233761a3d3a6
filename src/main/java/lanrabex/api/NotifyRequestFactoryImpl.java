/*
 * Builds the concrete API request objects for the notification client, either on demand from
 * caller arguments or by rebuilding them from a stored ActionDescriptor. Each builder method
 * creates a fresh request and pulls its collaborators from the Lazy fields at that moment, so no
 * dependency is resolved until a request is first made. createDescriptor turns a request into a
 * Type tag plus its serialized data. createRequest reverses that by switching on the tag and
 * handing the payload to a payload-accepting constructor. Both directions cover the same eight
 * request kinds, and any other kind fails with IllegalArgumentException.
 */
package lanrabex.api;

import dagger.Lazy;

import java.util.List;

import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.data.InstanceData;
import lanrabex.events.AppConfig;
import lanrabex.events.EventStorage;
import lanrabex.gcm.GcmRegistrar;
import lanrabex.json.JsonParser;
import lanrabex.network.RequestFactory;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequestData;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.Type;

/**
 * Implements both the caller-facing ApiRequestFactory and the descriptor-based RequestFactory. All
 * state is final and set once in the constructor, so one instance can serve any number of request
 * builds.
 */
@SuppressWarnings("ConstantConditions")
public final class NotifyRequestFactoryImpl implements ApiRequestFactory, RequestFactory {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Publish API">
    @Override
    public InstanceRequest instanceApiRequest() {
        // The location and SIM providers are passed as Lazy wrappers, not resolved values, so
        // resolving them is left to the request. gcmRegistrar and apiSettings are resolved here.
        return new InstanceRequest(networkManager.get(),
                appSettings,
                environment.get(),
                locationProvider,
                simCardProvider,
                gcmRegistrar.get(),
                apiSettings.get(),
                platformManager,
                requestConfig);
    }

    @Override
    public EventsApiRequest eventsApiRequest() {
        // Each call goes through the Lazy fields, so the first request built resolves the
        // environment, network manager, settings and event storage, and later requests reuse those
        // same instances.
        return new EventsApiRequest(environment.get(),
                networkManager.get(),
                appSettings,
                requestConfig,
                apiSettings.get(),
                eventsStore.get());
    }

    @Override
    public InAppRequest inAppApiRequest(final List<RequestTimestamp> inAppIds) {
        return new InAppRequest(environment.get(),
                networkManager.get(),
                appSettings,
                requestConfig,
                apiSettings.get(),
                inAppIds);
    }

    @Override
    public BannerRequest bannerApiRequest(final List<RequestTimestamp> placeIds) {
        // InAppRequest and BannerRequest take the same argument shape and differ only in whether
        // the timestamp list names in-app ids or place ids.
        return new BannerRequest(environment.get(),
                networkManager.get(),
                appSettings,
                requestConfig,
                apiSettings.get(),
                placeIds);
    }

    @Override
    public ContentApiRequest contentApiRequest(final String url,
                                               final String tag) {
        // The cast requires the environment to be an InstanceData; any other
        // ApplicationEnvironment makes this call throw ClassCastException. contentStore is handed
        // over as its Lazy wrapper.
        return new ContentApiRequest(((InstanceData) environment.get()).context,
                networkManager.get(),
                requestConfig,
                contentStore,
                url,
                tag);
    }

    @Override
    public CallbackRequest createCallbackRequest(final String url) {
        // The same InstanceData cast as the content request applies here. Only the context,
        // network manager, core state and target URL are passed.
        return new CallbackRequest(((InstanceData) environment.get()).context,
                networkManager.get(),
                requestConfig,
                url);
    }

    @Override
    public PushStatusRequest createPushStatusRequest(final String messageId,
                                                     final String messageStatus,
                                                     final long messageTime) {
        // The message id, status and time are passed through as given, with no check on their
        // values here.
        return new PushStatusRequest(environment.get(),
                networkManager.get(),
                requestConfig,
                messageId,
                messageStatus,
                messageTime);
    }

    @Override
    public NotifyUserPropertiesRequest userPropertiesRequest(final List<UserProperty> properties) {
        // The raw list is wrapped in NotifyUserPropertiesRequestData, the same type that
        // createRequest parses from JSON, so both paths feed the request the same data type.
        return new NotifyUserPropertiesRequest(environment.get(),
                networkManager.get(),
                requestConfig,
                apiSettings.get(),
                appSettings,
                new NotifyUserPropertiesRequestData(properties));
    }
    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Delayed request creation">
    @Override
    public RequestBase createRequest(final ActionDescriptor descriptor) {
        // Every case either assigns this or throws, so a null is never returned.
        RequestBase request = null;
        Type type = descriptor.type;
        // A null type goes to the else branch instead of the switch, where switching on a null
        // enum would throw NullPointerException.
        if (type != null) {
            switch (type) {
                case INSTANCE:
                    // This constructor restores the instance request from the stored payload, and
                    // it takes no GcmRegistrar.
                    request = new InstanceRequest(networkManager.get(),
                            appSettings,
                            environment.get(),
                            locationProvider,
                            simCardProvider,
                            apiSettings.get(),
                            requestConfig,
                            platformManager,
                            descriptor.getPayload());
                    break;

                case EVENTS:
                    // The descriptor payload is not read for events; the request is rebuilt
                    // exactly as eventsApiRequest builds it.
                    request = eventsApiRequest();
                    break;

                case NOTIFY_INAPP_UPDATE:
                    // Unlike inAppApiRequest, neither AppConfig, the API settings nor a timestamp
                    // list is passed; the request is restored from the payload instead.
                    request = new InAppRequest(environment.get(),
                            networkManager.get(),
                            requestConfig,
                            descriptor.getPayload());
                    break;

                case NOTIFY_BANNER_UPDATE:
                    request = new BannerRequest(environment.get(),
                            networkManager.get(),
                            requestConfig,
                            descriptor.getPayload());
                    break;

                case CONTENT:
                    // The same InstanceData cast as in contentApiRequest applies, so a
                    // non-InstanceData environment fails here too.
                    request = new ContentApiRequest(((InstanceData) environment.get()).context,
                            networkManager.get(),
                            requestConfig,
                            contentStore,
                            descriptor.getPayload());
                    break;

                case CALLBACK:
                    request = new CallbackRequest(((InstanceData) environment.get()).context,
                            networkManager.get(),
                            requestConfig,
                            descriptor.getPayload());
                    break;

                case NOTIFY_PUSH_STATUS:
                    request = new PushStatusRequest(environment.get(),
                            networkManager.get(),
                            requestConfig,
                            descriptor.getPayload());
                    break;

                case NOTIFY_USER_PROPERTY:
                    // The payload's json string is parsed back into
                    // NotifyUserPropertiesRequestData, the type that userPropertiesRequest wraps
                    // its list in.
                    request = new NotifyUserPropertiesRequest(environment.get(),
                            networkManager.get(),
                            requestConfig,
                            apiSettings.get(),
                            appSettings,
                            JsonParser.fromJson(descriptor.getPayload().json, NotifyUserPropertiesRequestData.class));
                    break;

                default:
                    // Reached by any Type value without a case above. The message begins with the
                    // type's name.
                    throw new IllegalArgumentException(descriptor.type + " type is not supported");
            }
        } else {
            throw new IllegalArgumentException("Null type is not supported");
        }
        return request;
    }

    /**
     * This is the inverse of createRequest: the Type chosen for each request class is the one
     * whose case in createRequest rebuilds that class, so a descriptor made here can be turned
     * back into a request.
     */
    @Override
    public ActionDescriptor createDescriptor(final RequestBase request) {
        if (request instanceof InstanceRequest) {
            return new ActionDescriptor(Type.INSTANCE, request.getSerializedData());
        } else if (request instanceof EventsApiRequest) {
            return new ActionDescriptor(Type.EVENTS, request.getSerializedData());
        } else if (request instanceof ContentApiRequest) {
            return new ActionDescriptor(Type.CONTENT, request.getSerializedData());
        } else if (request instanceof CallbackRequest) {
            return new ActionDescriptor(Type.CALLBACK, request.getSerializedData());
        } else if (request instanceof PushStatusRequest) {
            return new ActionDescriptor(Type.NOTIFY_PUSH_STATUS, request.getSerializedData());
        } else if (request instanceof InAppRequest) {
            return new ActionDescriptor(Type.NOTIFY_INAPP_UPDATE, request.getSerializedData());
        } else if (request instanceof BannerRequest) {
            return new ActionDescriptor(Type.NOTIFY_BANNER_UPDATE, request.getSerializedData());
        } else if (request instanceof NotifyUserPropertiesRequest) {
            return new ActionDescriptor(Type.NOTIFY_USER_PROPERTY, request.getSerializedData());
        } else {
            // The class name is logged before throwing because the exception message does not
            // include it.
            Logger.error("NotifyRequestFactoryImpl", request.getClass().getName() + " type is not supported");
            throw new IllegalArgumentException("Request type is not supported");
        }
    }
    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Construction">
    public final AppConfig appSettings;
    /**
     * Resolved on each request build. Content and callback requests require it to be an
     * InstanceData.
     */
    public final Lazy<ApplicationEnvironment> environment;
    /**
     * Raw Lazy, passed unresolved to InstanceRequest.
     */
    public final Lazy locationProvider;
    public final Lazy<GcmRegistrar> gcmRegistrar;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<EventStorage> eventsStore;
    /**
     * Raw Lazy, passed unresolved to ContentApiRequest.
     */
    public final Lazy contentStore;
    /**
     * Raw Lazy, passed unresolved to InstanceRequest.
     */
    public final Lazy simCardProvider;
    /**
     * Resolved for every request kind.
     */
    public final Lazy<NetworkManager> networkManager;
    /**
     * Held directly rather than lazily, and passed to every request.
     */
    public final CoreState requestConfig;
    /**
     * Used only by instance requests.
     */
    public final PlatformManager platformManager;

    /**
     * Stores its arguments without calling get() on any Lazy, so constructing the factory creates
     * no dependencies.
     */
    public NotifyRequestFactoryImpl(final AppConfig appSettings,
                                    Lazy<ApplicationEnvironment> environment,
                                    final Lazy locationProvider,
                                    final Lazy<GcmRegistrar> gcmRegistrar,
                                    final Lazy<NotifyApiSettings> apiSettings,
                                    final Lazy<EventStorage> eventsStore,
                                    final Lazy contentStore,
                                    final Lazy simCardProvider,
                                    final Lazy<NetworkManager> networkManager,
                                    final CoreState requestConfig,
                                    final PlatformManager platformManager) {
        this.appSettings = appSettings;
        this.environment = environment;
        this.locationProvider = locationProvider;
        this.gcmRegistrar = gcmRegistrar;
        this.apiSettings = apiSettings;
        this.eventsStore = eventsStore;
        this.contentStore = contentStore;
        this.simCardProvider = simCardProvider;
        this.networkManager = networkManager;
        this.requestConfig = requestConfig;
        this.platformManager = platformManager;
    }
    // </editor-fold>
}
