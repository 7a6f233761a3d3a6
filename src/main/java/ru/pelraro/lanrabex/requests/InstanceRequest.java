/*
 * Assembles the JSON body for the PUT to instance/<id> and caches it in postData after the first
 * successful build. getPostData chooses between two parallel paths. When debug mode is on and a
 * debug store exists, each field goes through a Cached or FromStore helper that also receives the
 * store. Otherwise the plain helpers read settings, appInfo, requestContext, the lazily resolved
 * location and SIM providers, and live permission checks. Both paths write the same keys, so a key
 * added on one side needs the matching change on the other. The request data is built from current
 * settings in the first constructor, or restored from a JSON payload in the second.
 */
package ru.pelraro.lanrabex.requests;

import android.Manifest;
import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import lanrabex.request.ActionPayload;
import lanrabex.api.ApiConstants;
import lanrabex.api.ApiRequestBase;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.data.DeviceProperty;
import lanrabex.data.InstanceData;
import lanrabex.data.KeyValueStore;
import lanrabex.data.LocationProvider;
import lanrabex.events.AppConfig;
import lanrabex.gcm.GcmRegistrar;
import lanrabex.json.JsonParser;
import lanrabex.permission.AppUtils;
import lanrabex.permission.HttpMethod;
import lanrabex.permission.NotificationStatus;
import lanrabex.simcard.SimCardDataList;
import lanrabex.simcard.SimCardDataProvider;
import lanrabex.simcard.SimDataType;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;

/**
 * Builds the PUT body that registers or refreshes this app instance on the server. When
 * debug mode is on and its store exists, values from that store take precedence over
 * the ones collected from the device.
 */
public final class InstanceRequest extends ApiRequestBase {

    public final AppConfig appInfo;
    /**
     * Resolved through get() only where a location is needed, then cast to LocationProvider at
     * each use. The provider is therefore never touched when the debug store already supplies all
     * three location values.
     */
    public final Lazy locationProvider;
    /**
     * Resolved the same lazy way and cast to SimCardDataProvider. It is only reached when the
     * device id tracking feature is enabled.
     */
    public final Lazy simCardProvider;

    public final ApiConstants apiConstants;
    public final NotifyApiSettings settings;
    public final PlatformManager platformManager;
    /**
     * Encoded body, null until getPostData first succeeds. Every later call returns these same
     * bytes, so changes to device state after the first build are not reflected.
     */
    public byte[] postData;

    /**
     * Builds fresh request data from the install parameters, the user id pair and the current push
     * registration id. The instance secret is put in only when settings report that it still needs
     * sending; otherwise that field is null.
     */
    public InstanceRequest(final NetworkManager networkManager,
                           final AppConfig appInfo,
                           final ApplicationEnvironment environment,
                           final Lazy locationProvider,
                           final Lazy simCardProvider,
                           final GcmRegistrar gcmRegistrar,
                           final NotifyApiSettings settings,
                           final PlatformManager platformManager,
                           final CoreState coreState) {
        // The object handed to super becomes requestData. getPostData, getPushToken,
        // getInstallReferrer and getInstanceSecret all cast it back to InstanceRequestData, which
        // holds for both constructors.
        super(environment, networkManager, coreState, new InstanceRequestData(
                settings.getInstallParams(),
                settings.getUserId(),
                gcmRegistrar.getRegistrationId(),
                (settings.needToSendInstanceSecret() ? settings.getInstanceSecret() : null)));
        this.appInfo = appInfo;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.settings = settings;
        this.platformManager = platformManager;
        this.apiConstants = new ApiConstants();
    }

    /**
     * Restores the request data from the payload's JSON instead of reading settings and the
     * registrar. Referrer, install time, push token and secret therefore come from that JSON.
     */
    public InstanceRequest(final NetworkManager networkManager,
                           final AppConfig appInfo,
                           final ApplicationEnvironment environment,
                           final Lazy locationProvider,
                           final Lazy simCardProvider,
                           final NotifyApiSettings settings,
                           final CoreState coreState,
                           final PlatformManager platformManager,
                           final ActionPayload payload) {
        super(environment, networkManager, coreState, JsonParser.fromJson(payload.json, InstanceRequestData.class));
        this.appInfo = appInfo;
        this.locationProvider = locationProvider;
        this.simCardProvider = simCardProvider;
        this.settings = settings;
        this.platformManager = platformManager;
        this.apiConstants = new ApiConstants();
    }

    @Override
    public final String getMethodName() {
        // For example, instance/abc when requestContext.getId() returns abc. Locale.US keeps the
        // formatting independent of the device locale.
        return String.format(Locale.US, "%s/%s", "instance", requestContext.getId());
    }

    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public final String getApiNameForStatistics() {
        // Statistics label without the id, so every instance reports under the same name.
        return "instance";
    }

    /**
     * SneakyThrows lets checked exceptions thrown inside escape even though the overridden
     * signature declares none.
     */
    @SneakyThrows
    @Override
    public final byte[] getPostData() {
        // Built only once. If a JSONException occurs, postData stays null and the next call
        // rebuilds the body from scratch.
        if (postData == null) {
            final InstanceRequestData requestData =
                    (InstanceRequestData) this.requestData;
            final JSONObject parameters = new JSONObject();
            try {
                // getDebugSettings may return null. Both the debug flag and a non-null store are
                // needed before any FromStore helper runs.
                final KeyValueStore storeCache = coreState.getDebugSettings();
                // in debug mode values from the store take precedence over the collected ones
                final boolean hasCachedData = coreState.debugMode
                        && (storeCache != null);
                // debug_mode is sent whenever debug mode is on, even when the store is null and
                // the live collection path below runs instead.
                if (coreState.debugMode) {
                    parameters.put("debug_mode", 1);
                }
                if (hasCachedData) {
                    // Each helper in this branch follows the same order as the live branch, so
                    // both produce the same set of keys. Each helper falls back to live data in
                    // its own way.
                    putDeviceInfoCached(parameters, requestContext, settings, appInfo, storeCache);
                    putInstanceDataCached(parameters, requestData, storeCache);
                    // The store helper is given the default capabilities array along with the
                    // JSONArray type, matching the fixed array written on the live path.
                    putRequiredFromStore(parameters, "capabilities",
                            new JSONArray(Collections.singletonList("signature")), JSONArray.class, storeCache);
                    putLocationCached(parameters, storeCache);
                    putSimDataCached(parameters, storeCache, settings);
                    putPermissionsCached(parameters, storeCache);
                    // A missing or empty stored env falls back to the platform mapping in
                    // putEnvironment. Any non-empty stored string is sent as it is.
                    String readEnvironment = storeCache.getValue("env");
                    if (TextUtils.isEmpty(readEnvironment)) {
                        putEnvironment(parameters);
                    } else {
                        putRequired(parameters, "env", readEnvironment);
                    }
                    // Same pattern as env: an empty stored state is replaced by the live
                    // notification status, converted with toString.
                    String notificationState = storeCache.getValue("sys_notification_state");
                    if (TextUtils.isEmpty(notificationState)) {
                        notificationState = NotificationStatus.getStatus(context).toString();
                        putRequired(parameters, "sys_notification_state", notificationState);
                    } else {
                        putRequired(parameters, "sys_notification_state", notificationState);
                    }
                } else {
                    // Live path, taken when debug mode is off or when debug mode is on but no
                    // store exists.
                    putDeviceInfo(parameters, requestContext, settings, appInfo);
                    putInstanceData(parameters, requestData);
                    putRequired(parameters, "capabilities", new JSONArray(Collections.singletonList("signature")));
                    // The first get() creates the provider. A null last location leaves all three
                    // location keys out of the body.
                    Location location = ((LocationProvider) this.locationProvider.get()).getLastLocation();
                    if (location != null) {
                        putIfPresent(parameters, "latitude", location.getLatitude());
                        putIfPresent(parameters, "longitude", location.getLongitude());
                        putIfPresent(parameters, "accuracy", location.getAccuracy());
                    }
                    // SIM fields are added only when the tracking feature is on and the provider
                    // returns a non-null, non-empty list.
                    if (settings.isFeatureEnabled("notify_device_id_tracking")) {
                        SimCardDataList simCardData = ((SimCardDataProvider) this.simCardProvider.get()).getSimCardData();
                        if (simCardData != null && !simCardData.isEmpty()) {
                            putIfPresent(parameters, "sim_operator_name", simCardData.getByType(SimDataType.SIM_OPERATOR_NAMES));
                            putIfPresent(parameters, "sim_country_code", simCardData.getByType(SimDataType.SIM_ISO_COUNTRY_CODES));
                            putIfPresent(parameters, "cellular_network_operator", simCardData.getByType(SimDataType.NETWORK_OPERATOR_NAMES));
                        }
                    }
                    // Permissions, env and notification state come last. JSONObject keeps keys in
                    // a map, so this order affects only the sequence of calls, not the output.
                    putPermissions(parameters);
                    putEnvironment(parameters);
                    putRequired(parameters, "sys_notification_state",
                            NotificationStatus.getStatus(context).toString());
                }
                // Encoded explicitly as UTF-8, so non-ASCII names and locales do not depend on the
                // platform default charset.
                postData = parameters.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException exception) {
                // JSON failures are rethrown as ClientException, and postData is left unassigned.
                throw new ClientException(exception);
            }
        }
        return postData;
    }

    public final String getPushToken() {
        // Either the registrar's id captured by the first constructor or the token from the
        // restored payload.
        return ((InstanceRequestData) requestData).pushToken;
    }

    /**
     * Returns a Pair of (referrer, install timestamp) when at least one of them is set, so either
     * element can still be null. For example, a null referrer with timestamp 42 gives Pair(null,
     * 42). When both are null, the method returns null.
     */
    public final Pair getInstallReferrer() {
        InstanceRequestData requestData = (InstanceRequestData) this.requestData;
        if ((requestData.installTimestamp != null) || (requestData.referrer != null)) {
            return new Pair(requestData.referrer, requestData.installTimestamp);
        }
        return null;
    }

    public final String getInstanceSecret() {
        // Null when the first constructor decided the secret did not need sending, or when the
        // payload JSON lacked it.
        return ((InstanceRequestData) requestData).instanceSecret;
    }

    @Override
    public final ResponseBase parseJsonAnswer(final String jsonString) {
        // The server answer is parsed into InstanceApiResponse.
        return JsonParser.fromJson(jsonString, InstanceApiResponse.class);
    }

    /**
     * Debug-store twin of putDeviceInfo. It writes the same keys with the same optional or
     * required split, and passes each collected value together with its expected Java type and the
     * store to the FromStore helpers. Being static, it reads device properties only through the
     * device argument.
     */
    public static void putDeviceInfoCached(final JSONObject parameters,
                                           final InstanceData device,
                                           final NotifyApiSettings settings,
                                           final AppConfig appInfo,
                                           final KeyValueStore storeCache) throws JSONException {
        final String KEY_LAST_USER_ID = "last_user_id";
        // The pair holds the user id first and the login time second. With no user, last_user_id
        // is still offered as an empty string and no login time is written.
        Pair currentUserId = settings.getUserId();
        if (currentUserId != null) {
            putIfPresentFromStore(parameters, KEY_LAST_USER_ID, currentUserId.first, String.class, storeCache);
            putIfPresentFromStore(parameters, "last_user_login_time", currentUserId.second, Long.class, storeCache);
        } else {
            putIfPresentFromStore(parameters, KEY_LAST_USER_ID, "", String.class, storeCache);
        }
        // system_id is sent only when the device id tracking feature is on, the same rule the live
        // path follows.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putRequiredFromStore(parameters, "system_id", device.getStringProperty(DeviceProperty.SYSTEM_ID), String.class, storeCache);
        }
        appInfo.ensureLoaded();
        // An empty application name selects which identity fields are required. Without a name,
        // the id and secret go through the required helper and the name through the optional one.
        // With a name, the split is the reverse.
        if (TextUtils.isEmpty(appInfo.applicationName)) {
            appInfo.ensureLoaded();
            final String KEY_APPLICATION = "application";
            putIfPresentFromStore(parameters, KEY_APPLICATION, appInfo.applicationName, String.class, storeCache);
            appInfo.ensureLoaded();
            final String KEY_APPLICATION_ID = "application_id";
            putRequiredFromStore(parameters, KEY_APPLICATION_ID, appInfo.applicationId, String.class, storeCache);
            appInfo.ensureLoaded();
            final String KEY_SECRET = "secret";
            putRequiredFromStore(parameters, KEY_SECRET, appInfo.applicationSecret, String.class, storeCache);
        } else {
            appInfo.ensureLoaded();
            final String KEY_APPLICATION = "application";
            putRequiredFromStore(parameters, KEY_APPLICATION, appInfo.applicationName, String.class, storeCache);
            appInfo.ensureLoaded();
            final String KEY_APPLICATION_ID = "application_id";
            putIfPresentFromStore(parameters, KEY_APPLICATION_ID, appInfo.applicationId, String.class, storeCache);
            appInfo.ensureLoaded();
            final String KEY_SECRET = "secret";
            putIfPresentFromStore(parameters, KEY_SECRET, appInfo.applicationSecret, String.class, storeCache);
        }
        // language is only the language part of the default locale, for example ru. This differs
        // from the locale key built in the instance data helpers, which appends the country.
        putRequiredFromStore(parameters, "os_version", device.getStringProperty(DeviceProperty.OS_VERSION), String.class, storeCache);
        putRequiredFromStore(parameters, "application_version", device.getStringProperty(DeviceProperty.APP_VERSION), String.class, storeCache);
        putRequiredFromStore(parameters, "language", Locale.getDefault().getLanguage(), String.class, storeCache);
        putRequiredFromStore(parameters, "platform", "android", String.class, storeCache);
    }

    /**
     * Writes user, application identity and OS fields straight from settings, appInfo and the
     * device. In getPostData it runs only on the live path.
     */
    public static void putDeviceInfo(final JSONObject parameters,
                                     final InstanceData device,
                                     final NotifyApiSettings settings,
                                     final AppConfig appInfo) throws JSONException {
        final String KEY_LAST_USER_ID = "last_user_id";
        Pair currentUserId = settings.getUserId();
        // With a stored user, both the id and the login time are offered. Otherwise only an empty
        // last_user_id is offered.
        if (currentUserId != null) {
            putIfPresent(parameters, KEY_LAST_USER_ID, currentUserId.first);
            putIfPresent(parameters, "last_user_login_time", currentUserId.second);
        } else {
            putIfPresent(parameters, KEY_LAST_USER_ID, "");
        }
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            putRequired(parameters, "system_id", device.getStringProperty(DeviceProperty.SYSTEM_ID));
        }
        appInfo.ensureLoaded();
        // Same required or optional swap as in the cached variant. When applicationName is empty,
        // application_id and secret become required; when it is set, the name becomes required.
        if (TextUtils.isEmpty(appInfo.applicationName)) {
            appInfo.ensureLoaded();
            final String KEY_APPLICATION = "application";
            putIfPresent(parameters, KEY_APPLICATION, appInfo.applicationName);
            appInfo.ensureLoaded();
            final String KEY_APPLICATION_ID = "application_id";
            putRequired(parameters, KEY_APPLICATION_ID, appInfo.applicationId);
            appInfo.ensureLoaded();
            final String KEY_SECRET = "secret";
            putRequired(parameters, KEY_SECRET, appInfo.applicationSecret);
        } else {
            appInfo.ensureLoaded();
            final String KEY_APPLICATION = "application";
            putRequired(parameters, KEY_APPLICATION, appInfo.applicationName);
            appInfo.ensureLoaded();
            final String KEY_APPLICATION_ID = "application_id";
            putIfPresent(parameters, KEY_APPLICATION_ID, appInfo.applicationId);
            appInfo.ensureLoaded();
            final String KEY_SECRET = "secret";
            putIfPresent(parameters, KEY_SECRET, appInfo.applicationSecret);
        }
        // os_version and application_version come from the device property lookup, while platform
        // is always the fixed string android.
        putRequired(parameters, "os_version", device.getStringProperty(DeviceProperty.OS_VERSION));
        putRequired(parameters, "application_version", device.getStringProperty(DeviceProperty.APP_VERSION));
        putRequired(parameters, "language", Locale.getDefault().getLanguage());
        putRequired(parameters, "platform", "android");
    }

    /**
     * Debug-store twin of putInstanceData. It uses the same keys in the same order, handing each
     * collected value with its Java type (String, Long or Integer) to the store helpers.
     */
    public final void putInstanceDataCached(final JSONObject parameters,
                                            final InstanceRequestData instanceData,
                                            final KeyValueStore cache) throws JSONException {
        final String KEY_REFERRER = "install_referrer";
        putIfPresentFromStore(parameters, KEY_REFERRER, instanceData.referrer, String.class, cache);
        final String KEY_INSTALL_TIME = "install_time";
        putIfPresentFromStore(parameters, KEY_INSTALL_TIME, instanceData.installTimestamp, Long.class, cache);
        final String KEY_SECRET = "instance_secret";
        putIfPresentFromStore(parameters, KEY_SECRET, instanceData.instanceSecret, String.class, cache);
        final String KEY_TOKEN = "push_token";
        putIfPresentFromStore(parameters, KEY_TOKEN, instanceData.pushToken, String.class, cache);
        final String KEY_ACTIVE_TIME = "last_user_active_time";
        // Activity time and config time are read from settings, not from the request data, so they
        // reflect the current values even for a restored payload.
        putIfPresentFromStore(parameters, KEY_ACTIVE_TIME, settings.getLastUserActiveTime(), Long.class, cache);
        final String KEY_TIME = "config_time";
        putIfPresentFromStore(parameters, KEY_TIME, settings.getLastSettingsUpdateServerTime(), Long.class, cache);
        final String KEY_ADVERTISING_ID = "adv_id";
        putIfPresentFromStore(parameters, KEY_ADVERTISING_ID, requestContext.getStringProperty(DeviceProperty.ADVERTISING_ID), String.class, cache);
        final String KEY_CORE_COUNT = "device_core_count";
        putIfPresentFromStore(parameters, KEY_CORE_COUNT, requestContext.getIntProperty(DeviceProperty.CORE_COUNT), Integer.class, cache);
        final String KEY_RAM_SIZE = "device_ram_size";
        putIfPresentFromStore(parameters, KEY_RAM_SIZE, requestContext.getIntProperty(DeviceProperty.RAM_SIZE), Integer.class, cache);
        final String KEY_SCREEN_WIDTH = "device_screen_width";
        putIfPresentFromStore(parameters, KEY_SCREEN_WIDTH, requestContext.getIntProperty(DeviceProperty.SCREEN_WIDTH), Integer.class, cache);
        final String KEY_SCREEN_HEIGHT = "device_screen_height";
        putIfPresentFromStore(parameters, KEY_SCREEN_HEIGHT, requestContext.getIntProperty(DeviceProperty.SCREEN_HEIGHT), Integer.class, cache);
        // The network name is gathered only when the tracking feature is enabled.
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            final String KEY_WIFI = "wifi";
            putIfPresentFromStore(parameters, KEY_WIFI, networkManager.getNetworkName(), String.class, cache);
        }
        final String KEY_DEVICE_TYPE = "device_type";
        putRequiredFromStore(parameters, KEY_DEVICE_TYPE, requestContext.getStringProperty(DeviceProperty.DEVICE_TYPE), String.class, cache);
        final String KEY_NOTIFY_SDK_VERSION = "notify_sdk_version";
        // Fixed SDK version string. It must match the one in putInstanceData so both paths report
        // the same value.
        putRequiredFromStore(parameters, KEY_NOTIFY_SDK_VERSION, "0.2.22", String.class, cache);
        final String KEY_DEVICE_MODEL = "device_model";
        putRequiredFromStore(parameters, KEY_DEVICE_MODEL, requestContext.getStringProperty(DeviceProperty.DEVICE_NAME), String.class, cache);
        final String KEY_DEVICE_VENDOR = "device_vendor";
        putRequiredFromStore(parameters, KEY_DEVICE_VENDOR, requestContext.getStringProperty(DeviceProperty.DEVICE_VENDOR), String.class, cache);
        final String KEY_TIMEZONE = "timezone";
        putRequiredFromStore(parameters, KEY_TIMEZONE, requestContext.getStringProperty(DeviceProperty.TIME_ZONE), String.class, cache);
        final String KEY_LOCALE = "locale";
        // The locale key joins language and country with an underscore. For example, ru and RU
        // give ru_RU, while fr with an empty country stays fr.
        Locale locale = Locale.getDefault();
        String currentLocale = locale.getLanguage();
        String country = locale.getCountry();
        // falls back to en_US when no language is set
        if (TextUtils.isEmpty(currentLocale)) {
            currentLocale = "en_US";
        } else if (!TextUtils.isEmpty(country)) {
            currentLocale = currentLocale + '_' + country;
        }
        putRequiredFromStore(parameters, KEY_LOCALE, currentLocale, String.class, cache);
    }

    /**
     * Adds install, push, activity, device hardware and locale fields. The values come from the
     * request data, settings, requestContext and the network manager.
     */
    public final void putInstanceData(final JSONObject parameters,
                                      final InstanceRequestData instanceData) throws JSONException {
        final String KEY_REFERRER = "install_referrer";
        // Referrer, install time, secret and token all come from the request data, so their values
        // depend on which constructor built it.
        putIfPresent(parameters, KEY_REFERRER, instanceData.referrer);
        final String KEY_INSTALL_TIME = "install_time";
        putIfPresent(parameters, KEY_INSTALL_TIME, instanceData.installTimestamp);
        final String KEY_SECRET = "instance_secret";
        putIfPresent(parameters, KEY_SECRET, instanceData.instanceSecret);
        final String KEY_TOKEN = "push_token";
        putIfPresent(parameters, KEY_TOKEN, instanceData.pushToken);
        final String KEY_ACTIVE_TIME = "last_user_active_time";
        putIfPresent(parameters, KEY_ACTIVE_TIME, settings.getLastUserActiveTime());
        final String KEY_TIME = "config_time";
        putIfPresent(parameters, KEY_TIME, settings.getLastSettingsUpdateServerTime());
        final String KEY_ADVERTISING_ID = "adv_id";
        putIfPresent(parameters, KEY_ADVERTISING_ID, requestContext.getStringProperty(DeviceProperty.ADVERTISING_ID));
        final String KEY_CORE_COUNT = "device_core_count";
        // Hardware values come from getIntProperty, while identifiers such as adv_id and
        // device_type come from getStringProperty.
        putIfPresent(parameters, KEY_CORE_COUNT, requestContext.getIntProperty(DeviceProperty.CORE_COUNT));
        final String KEY_RAM_SIZE = "device_ram_size";
        putIfPresent(parameters, KEY_RAM_SIZE, requestContext.getIntProperty(DeviceProperty.RAM_SIZE));
        final String KEY_SCREEN_WIDTH = "device_screen_width";
        putIfPresent(parameters, KEY_SCREEN_WIDTH, requestContext.getIntProperty(DeviceProperty.SCREEN_WIDTH));
        final String KEY_SCREEN_HEIGHT = "device_screen_height";
        putIfPresent(parameters, KEY_SCREEN_HEIGHT, requestContext.getIntProperty(DeviceProperty.SCREEN_HEIGHT));
        if (settings.isFeatureEnabled("notify_device_id_tracking")) {
            final String KEY_WIFI = "wifi";
            putIfPresent(parameters, KEY_WIFI, networkManager.getNetworkName());
        }
        final String KEY_DEVICE_TYPE = "device_type";
        // From here on, the fields go through putRequired instead of the putIfPresent calls used
        // above.
        putRequired(parameters, KEY_DEVICE_TYPE, requestContext.getStringProperty(DeviceProperty.DEVICE_TYPE));
        final String KEY_NOTIFY_SDK_VERSION = "notify_sdk_version";
        putRequired(parameters, KEY_NOTIFY_SDK_VERSION, "0.2.22");
        final String KEY_DEVICE_MODEL = "device_model";
        putRequired(parameters, KEY_DEVICE_MODEL, requestContext.getStringProperty(DeviceProperty.DEVICE_NAME));
        final String KEY_DEVICE_VENDOR = "device_vendor";
        putRequired(parameters, KEY_DEVICE_VENDOR, requestContext.getStringProperty(DeviceProperty.DEVICE_VENDOR));
        final String KEY_TIMEZONE = "timezone";
        putRequired(parameters, KEY_TIMEZONE, requestContext.getStringProperty(DeviceProperty.TIME_ZONE));
        final String KEY_LOCALE = "locale";
        // Same locale rule as the cached variant. For example, de with country AT gives de_AT, and
        // an empty language gives en_US.
        Locale locale = Locale.getDefault();
        String currentLocale = locale.getLanguage();
        String country = locale.getCountry();
        // falls back to en_US when no language is set
        if (TextUtils.isEmpty(currentLocale)) {
            currentLocale = "en_US";
        } else if (!TextUtils.isEmpty(country)) {
            currentLocale = currentLocale + '_' + country;
        }
        putRequired(parameters, KEY_LOCALE, currentLocale);
    }

    /**
     * Maps granted runtime permissions to group names. A group is added once when any one of its
     * listed permissions is held. For example, CAMERA plus ACCESS_FINE_LOCATION yields [camera,
     * location]. The array order follows the checks below.
     */
    public final void putPermissions(final JSONObject parameters) throws JSONException {
        final JSONArray permissions = new JSONArray();
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CALENDAR)
                || AppUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            permissions.put("calendar");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            permissions.put("camera");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)
                || AppUtils.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            permissions.put("contacts");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.put("location");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            permissions.put("microphone");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.CALL_PHONE)
                || AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            permissions.put("phone");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.READ_SMS)
                || AppUtils.hasPermission(context, Manifest.permission.RECEIVE_SMS)) {
            permissions.put("sms");
        }
        if (AppUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || AppUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.put("storage");
        }
        // If no group is granted, has_permissions is left out entirely rather than sent as an
        // empty array.
        if (permissions.length() != 0) {
            putRequired(parameters, "has_permissions", permissions);
        }
    }

    /**
     * Maps the platform manager's name to the env code. Every name without its own case, including
     * unknown, ends in the default branch.
     */
    public final void putEnvironment(final JSONObject parameters) throws JSONException {
        final String environment = platformManager.getName();
        String envName = null;
        // A switch on a String throws NullPointerException if getName returns null.
        switch (environment) {
            case "huawei":
                envName = "hms";
                break;
            case "rustore":
                envName = "rustore";
                break;
            case "unknown":
            case "firebase":
            default:
                envName = "gps";
                break;
        }
        putRequired(parameters, "env", envName);
    }

    /**
     * The stored value is a comma-separated list; for example, camera,sms becomes [camera, sms]. A
     * missing or empty value falls back to checking live permissions through putPermissions.
     */
    public final void putPermissionsCached(final JSONObject parameters,
                                           final KeyValueStore cache) throws JSONException {
        final String KEY_NAME = "has_permissions";
        final String permissions = cache.getValue(KEY_NAME);
        if (TextUtils.isEmpty(permissions)) {
            putPermissions(parameters);
        } else {
            if (permissions == null) {
                throw new IllegalArgumentException();
            }
            // Items are not trimmed, so camera, sms yields " sms" with a leading space. split also
            // drops trailing empty strings, so a value made only of commas gives zero parts and
            // the exception below.
            final String[] parts = permissions.split(",");
            if (parts.length == 0) {
                throw new IllegalArgumentException();
            }
            JSONArray dataArray = new JSONArray();
            for (String part : parts) {
                dataArray.put(part);
            }
            putRequired(parameters, "has_permissions", dataArray);
        }
    }

    /**
     * The stored values are used only when all three are non-empty. If any one is missing, the
     * whole set comes from the provider's last location, so stored and live values are never
     * mixed.
     */
    public final void putLocationCached(final JSONObject parameters,
                                        final KeyValueStore cache) throws JSONException {
        final String KEY_LATITUDE = "latitude";
        final String KEY_LONGITUDE = "longitude";
        final String KEY_ACCURACY = "accuracy";

        String latitude = cache.getValue(KEY_LATITUDE);
        String longitude = cache.getValue(KEY_LONGITUDE);
        String accuracy = cache.getValue(KEY_ACCURACY);
        if (TextUtils.isEmpty(latitude)
                || TextUtils.isEmpty(longitude)
                || TextUtils.isEmpty(accuracy)) {
            Location location = ((LocationProvider) this.locationProvider.get()).getLastLocation();
            if (location != null) {
                putIfPresent(parameters, KEY_LATITUDE, location.getLatitude());
                putIfPresent(parameters, KEY_LONGITUDE, location.getLongitude());
                putIfPresent(parameters, KEY_ACCURACY, location.getAccuracy());
            }
        } else {
            // Stored values go out as strings, whereas the live branch above writes numbers from
            // Location.
            putIfPresent(parameters, KEY_LATITUDE, latitude);
            putIfPresent(parameters, KEY_LONGITUDE, longitude);
            putIfPresent(parameters, KEY_ACCURACY, accuracy);
        }
    }

    /**
     * The stored trio is used only when all three entries are non-empty. The live fallback further
     * requires the tracking feature and a non-null, non-empty SIM list, so it can add nothing at
     * all.
     */
    public final void putSimDataCached(final JSONObject parameters,
                                       final KeyValueStore cache,
                                       final NotifyApiSettings settings) throws JSONException {
        final String OPERATOR_NAME = "sim_operator_name";
        final String COUNTRY_CODE = "sim_country_code";
        final String NETWORK_OPERATOR_NAME = "cellular_network_operator";

        String operatorName = cache.getValue(OPERATOR_NAME);
        String networkOperatorName = cache.getValue(NETWORK_OPERATOR_NAME);
        String countryCode = cache.getValue(COUNTRY_CODE);
        if (TextUtils.isEmpty(operatorName)
                || TextUtils.isEmpty(countryCode)
                || TextUtils.isEmpty(networkOperatorName)) {
            if (settings.isFeatureEnabled("notify_device_id_tracking")) {
                SimCardDataList simCardData = ((SimCardDataProvider) this.simCardProvider.get()).getSimCardData();
                if (simCardData != null && !simCardData.isEmpty()) {
                    putIfPresent(parameters, OPERATOR_NAME, simCardData.getByType(SimDataType.SIM_OPERATOR_NAMES));
                    putIfPresent(parameters, COUNTRY_CODE, simCardData.getByType(SimDataType.SIM_ISO_COUNTRY_CODES));
                    putIfPresent(parameters, NETWORK_OPERATOR_NAME, simCardData.getByType(SimDataType.NETWORK_OPERATOR_NAMES));
                }
            }
        } else {
            putIfPresent(parameters, NETWORK_OPERATOR_NAME, networkOperatorName);
            putIfPresent(parameters, OPERATOR_NAME, operatorName);
            putIfPresent(parameters, COUNTRY_CODE, countryCode);
        }
    }
}
