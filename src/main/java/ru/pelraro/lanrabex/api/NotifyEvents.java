/*
 * Holds shared string constants that name notification, push, in-app, banner, message and
 * app-lifecycle events, together with the sub-values that go with them, plus length limits for
 * event keys and values. Interface fields are implicitly public static final, so any class can
 * read them without an instance. Several sub-values repeat the same string in different groups.
 * "Received", "Removed", "Invalid" and "Updated" appear for both in-app and banner status, "Toast"
 * is both a dismiss type and a restore type, and "BlockedByUser" is both a push status and a
 * message error. Such a value therefore only has a clear meaning when it is paired with its event
 * name.
 */
package ru.pelraro.lanrabex.api;

public interface NotifyEvents {
    String NOTIFY_API_APP_FIRST_LAUNCH = "AppFirstLaunch";

    String NOTIFY_API_APP_OPEN = "AppOpen";

    /**
     * Two separate type names: one for a plain push and one for a push that carries a landing.
     */
    String PUSH_RECEIVED_TYPE = "PushReceivedType";
    String PUSH_RECEIVED_LANDING_TYPE = "PushReceivedLandingType";

    /**
     * The PUSH_STATUS_ constants below are the possible values under this name, from ping and
     * delivery to the different rejection and error reasons.
     */
    String PUSH_STATUS = "PushStatus";

    String PUSH_STATUS_PING_RECEIVED = "PingReceived";

    String PUSH_STATUS_DELIVERED = "Delivered";

    String PUSH_STATUS_GENERAL_ERROR = "GeneralError";
    String PUSH_STATUS_FORMAT_ERROR = "FormatError";
    String PUSH_STATUS_EMPTY_META = "EmptyMeta";
    String PUSH_STATUS_INSTANCE_NOT_MATCHED = "InstanceNotMatched";
    String PUSH_STATUS_JSON_ERROR = "JsonError";

    String PUSH_STATUS_TTL_EXPIRED = "TtlExpired";

    String PUSH_STATUS_DUPLICATE = "Duplicate";

    String PUSH_STATUS_DISMISSED = "Dismissed";

    String PUSH_STATUS_BLOCKED_BY_USER = "BlockedByUser";

    /**
     * Drop, New and Change tell apart a removed token, a first token and a replaced token.
     */
    String PUSH_TOKEN_CHANGED = "PushTokenChanged";
    String PUSH_TOKEN_CHANGED_DROP = "Drop";
    String PUSH_TOKEN_CHANGED_NEW = "New";
    String PUSH_TOKEN_CHANGED_CHANGE = "Change";

    String PUSH_RECEIVED_UNKNOWN = "PushReceivedUnknown";

    String NOTIFY_APP_VERSION_CHANGED = "AppVersionChanged";

    String FOREGROUND_TIME_PER_SESSION = "ForegroundTimePerSession";

    String BACKGROUND_TIME_PER_SESSION = "BackgroundTimePerSession";

    String ACTIVITY_STARTED = "NotifyActivityStarted";

    String ACTIVITY_STOPPED = "NotifyActivityStopped";

    String FRAGMENT_ATTACHED = "NotifyFragmentAttached";

    String FRAGMENT_DETACHED = "NotifyFragmentDetached";

    String ON_LOW_MEMORY = "OnLowMemory";

    String ON_LOW_STORAGE = "OnLowStorage";

    String NOTIFY_INSTANCE_SECRET_GENERATE = "NotifyInstanceSecretGenerate";

    String NOTIFY_INAPP_STATUS = "InAppStatus";

    String NOTIFY_INAPP_STATUS_RECEIVED = "Received";
    String NOTIFY_INAPP_STATUS_REMOVED = "Removed";
    String NOTIFY_INAPP_STATUS_INVALID = "Invalid";
    String NOTIFY_INAPP_STATUS_UPDATED = "Updated";

    String NOTIFY_BANNER_STATUS = "BannerStatus";

    String NOTIFY_BANNER_STATUS_RECEIVED = "Received";
    String NOTIFY_BANNER_STATUS_REMOVED = "Removed";
    String NOTIFY_BANNER_STATUS_INVALID = "Invalid";
    String NOTIFY_BANNER_STATUS_UPDATED = "Updated";

    /**
     * NotifyMessageErrorType is followed by its error values. Most are single words, but the
     * general download error contains parentheses, so code that parses these strings must not
     * treat "(" as special.
     */
    String NOTIFY_MESSAGE_STATE_CHANGED = "NotifyMessageStateChanged";
    String NOTIFY_MESSAGE_ERROR_TYPE = "NotifyMessageErrorType";
    String NOTIFY_MESSAGE_INIT_ERROR = "InitError";
    String NOTIFY_MESSAGE_CONTENT_CACHE_ERROR = "ContentCacheError";
    String NOTIFY_MESSAGE_LANDING_RENDER_ERROR = "LandingRenderError";
    String NOTIFY_MESSAGE_BLOCKED_BY_USER_ERROR = "BlockedByUser";
    String NOTIFY_MESSAGE_MANAGER_INIT_ERROR = "ManagerInitError";
    String NOTIFY_MESSAGE_MAIN_ACTIVITY_ERROR = "MainActivityError";
    String NOTIFY_MESSAGE_ACTIVITY_ERROR = "ActivityError";
    String NOTIFY_MESSAGE_WEBLINK_ERROR = "WebLinkError";
    String NOTIFY_MESSAGE_DEEPLINK_ERROR = "DeepLinkError";
    String NOTIFY_MESSAGE_TOAST_BUILD_ERROR = "ToastBuildError";
    String NOTIFY_MESSAGE_CONTENT_FORMAT_ERROR = "ContentFormatError";
    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_ERROR_GENERAL = "ContentDownloadError(General)";

    String NOTIFY_MESSAGE_EXPIRED_TTL = "NotifyMessageExpiredTtl";
    String NOTIFY_MESSAGE_REJECTED = "NotifyMessageRejected";

    String NOTIFY_MESSAGE_CONTENT_URL_CLICKED = "NotifyMessageContentUrlClicked";
    String NOTIFY_MESSAGE_CONTENT_URL_ERROR = "NotifyMessageContentUrlError";

    String NOTIFY_MESSAGE_LANDING_OPENED = "NotifyMessageLandingOpened";
    String NOTIFY_MESSAGE_ACTIVITY_LINK_OPENED = "NotifyMessageActivityLinkOpened";

    String NOTIFY_MESSAGE_DISMISSED = "NotifyMessageDismissed";

    String NOTIFY_MESSAGE_CONTENT_DOWNLOAD_TIMEOUT_EXPIRED = "NotifyMessageContentDownloadTimeoutExpired";

    /**
     * Dismiss types distinguish a toast from an activity that is closed or only hidden.
     */
    String NOTIFY_MESSAGE_DISMISS_TYPE_TOAST = "Toast";
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_CLOSE = "ActivityClose";
    String NOTIFY_MESSAGE_DISMISS_TYPE_ACTIVITY_HIDE = "ActivityHide";

    /**
     * Its restore values ("Toast", "Activity", "Content") share the first string with the dismiss
     * types above.
     */
    String NOTIFY_MESSAGE_RESTORE_STARTED = "NotifyMessageRestoreStarted";

    String NOTIFY_MESSAGE_RESTORE_STARTED_TOAST = "Toast";
    String NOTIFY_MESSAGE_RESTORE_STARTED_ACTIVITY = "Activity";
    String NOTIFY_MESSAGE_RESTORE_STARTED_CONTENT = "Content";

    /**
     * Three response outcomes are kept apart: an error, a failure, and an HTTP error.
     */
    String NOTIFY_API_RESPONSE_ERROR = "ResponseError";

    String NOTIFY_API_RESPONSE_FAILURE = "ResponseFailure";

    String NOTIFY_API_RESPONSE_HTTP_ERROR = "ResponseHttpError";

    /**
     * The max-attempt variant is a separate event name with its own string, not a value under
     * GcmTokenFailure.
     */
    String NOTIFY_API_GCM_TOKEN_FAILURE = "GcmTokenFailure";
    String NOTIFY_API_GCM_TOKEN_FAILURE_MAX_ATTEMPT_REACHED =
            "GcmTokenFailureMaxAttempt";
    String NOTIFY_API_GOOGLE_PLAY_SERVICES_NOT_AVAILABLE =
            "GpServicesNotAvailable";
    String NOTIFY_API_UNHANDLED_EXCEPTION = "UnhandledException";
    String NOTIFY_API_SILENT_EXCEPTION = "SilentException";

    String NOTIFY_API_ALLOW_DEVICE_ID_TRACKING_STATE = "DeviceTracking";

    String NOTIFY_INSTALL_REFERRER = "InstallReferrer";

    /**
     * These property names use lower snake case, unlike the CamelCase event names above. All but
     * has_network share the pi_ prefix.
     */
    String NOTIFY_PROP_HAS_NETWORK = "has_network";
    String NOTIFY_PROP_LAST_TRIM = "pi_last_trim";
    String NOTIFY_PROP_LRU = "pi_lru";
    String NOTIFY_PROP_IMPORTANCE = "pi_importance";
    String NOTIFY_PROP_IMPORTANCE_REASON = "pi_importance_reason_code";

    // max key and value length for user event
    int MAX_USER_EVENT_KEY_LENGTH = 100;
    /**
     * User events allow values of up to 200 characters with keys of up to 100.
     */
    int MAX_USER_EVENT_VALUE_LENGTH = 200;

    // max key and value length for internal event
    int MAX_INTERNAL_EVENT_KEY_LENGTH = 100;
    /**
     * Internal events share the 100-character key limit but allow values of up to 500 characters,
     * more than user events.
     */
    int MAX_INTERNAL_EVENT_VALUE_LENGTH = 500;

    // event name delimiter
    char EVENT_NAME_DELIMITER = '_';
}
