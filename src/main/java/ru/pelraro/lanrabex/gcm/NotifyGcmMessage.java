/*
 * Holds one push message whose payload is a notification, an in-app message or a banner, and
 * checks each part when it is read. The type field decides which payload the require methods
 * return; asking for any other payload throws IllegalContentException. Toasts, buttons, big images
 * and activities name a landing alias, which findLanding resolves against an alias-keyed map, with
 * DISMISS and OPEN_MAIN built in. Missing values fail through requireAlias or requireObject, and
 * flag integers count as true only when equal to 1.
 */
package ru.pelraro.lanrabex.gcm;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lanrabex.permission.Logger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.utils.Gsonable;

public final class NotifyGcmMessage implements Gsonable {

    /**
     * Zero-length arrays returned in place of null action and button arrays, so callers can loop
     * over the result without a null check.
     */
    private static final Notification.Action[] EMPTY_ACTIONS = new Notification.Action[0];
    private static final Notification.Button[] EMPTY_BUTTONS = new Notification.Button[0];

    /**
     * Built-in landings shared by every message; their type is set once in the static block and
     * they carry no links or activity.
     */
    private static final Notification.Landing DISMISS = new Notification.Landing();
    private static final Notification.Landing OPEN_MAIN = new Notification.Landing();

    static {
        DISMISS.type = LandingType.DISMISS;
        OPEN_MAIN.type = LandingType.OPEN_MAIN;
    }

    /**
     * Source of the push and message ids and of the metadata string; all three are read from it
     * lazily and cached.
     */
    private JSONObject metadata;

    /**
     * Only field with a setter; starts at 0 until setTimestamp is called.
     */
    private long timestamp = 0L;
    private Long ttl;
    private long issue_time;
    private String instance_id;

    @Nullable
    private MessageType type;

    /**
     * Lazily filled caches, marked transient. Once one is non-null it is returned as is and
     * metadata is not read again.
     */
    public transient String pushId;

    public transient String messageId;

    public transient String metadataJson;

    private Notification notification;

    private InApp inapp;

    private Banner banner;

    /**
     * Integer flags where only 1 means true: null, 0 or 2 all read as false, except
     * track_single_session in InApp.
     */
    private Integer deleted;
    private Integer send_events_immediately;
    private Integer push_status_required;

    @SneakyThrows
    public MessageType requireType() {
        // A missing type fails here, so callers that switch on the result never see null.
        if (type == null) {
            throw new IllegalContentException("Type cannot be null!");
        }
        return type;
    }

    public boolean isDeleted() {
        return deleted != null && deleted == 1;
    }

    @NonNull
    @SneakyThrows
    public Notification requireNotification() {
        // The payload must match the type: a message of type INAPP that also carries a
        // notification object still throws here.
        if (type == MessageType.NOTIFICATION) {
            return (Notification) requireObject("Notification", notification);
        }
        throw new IllegalContentException("No notification for type " + type);
    }

    public Notification getNotification() {
        return notification;
    }

    @NonNull
    @SneakyThrows
    public InApp requireInApp() {
        if (type == MessageType.INAPP) {
            return (InApp) requireObject("InApp", inapp);
        }
        throw new IllegalContentException("No inapp for type " + type);
    }

    public InApp getInApp() {
        return inapp;
    }

    @NonNull
    @SneakyThrows
    public Banner requireBanner() {
        if (type == MessageType.BANNER) {
            return (Banner) requireObject("Banner", banner);
        }
        throw new IllegalContentException("No banner for type " + type);
    }

    public Banner getBanner() {
        return banner;
    }

    // In-app and banner messages are identified by message_id, falling back to the push id.
    @Nullable
    public String getNotifyId() {
        // Example: type BANNER with metadata {"message_id":"m7"} gives "m7". An empty or absent
        // message_id falls to getPushId. JSONObject.getString throws JSONException for a missing
        // key, which is caught. With null metadata and no cached id the result is null.
        if (type == MessageType.INAPP || type == MessageType.BANNER) {
            if (messageId == null && metadata != null) {
                try {
                    final String messageIdJson = metadata.getString("message_id");
                    if (!TextUtils.isEmpty(messageIdJson)) {
                        messageId = messageIdJson;
                    }
                } catch (JSONException ignored) {
                }
                if (messageId == null) {
                    messageId = getPushId();
                }
            }
            return messageId;
        } else {
            return getPushId();
        }
    }

    /**
     * Uses push_id when present and non-empty; otherwise the whole metadata JSON text becomes the
     * id, so a message without push_id is still keyed by its content.
     */
    private String getPushId() {
        if (pushId == null && metadata != null) {
            try {
                final String pushIdJson = metadata.getString("push_id");
                if (!TextUtils.isEmpty(pushIdJson)) {
                    pushId = pushIdJson;
                }
            } catch (JSONException ignored) {
            }
            if (pushId == null) {
                pushId = metadata.toString();
            }
        }
        return pushId;
    }

    /**
     * Cached on first call; a null metadata leaves the cache empty and returns null.
     */
    public String getMetadataJson() {
        if (metadataJson == null && metadata != null) {
            metadataJson = metadata.toString();
        }
        return metadataJson;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getIssueTime() {
        return issue_time;
    }

    public Long getTtl() {
        return ttl;
    }

    /**
     * Null counts as false; otherwise true only for 1.
     */
    public boolean isSendEventsImmediately() {
        return send_events_immediately == null ? false : send_events_immediately == 1;
    }

    public boolean isPushStatusRequired() {
        return push_status_required == null ? false : push_status_required == 1;
    }

    public String getInstanceId() {
        return instance_id;
    }

    @Override
    public String toString() {
        return "NotifyGcmMessage{" +
                "id='" + metadata +
                ", ttl=" + ttl +
                ", issue_time=" + issue_time +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }

    /**
     * Banner payload. Landings and icons are checked on read through requireObject; the timestamp
     * is returned unchecked and may be null.
     */
    public static final class Banner implements Gsonable {

        @NonNull
        private Long timestamp;
        @NonNull
        private Notification.Icon[] icons;
        @NonNull
        private Map<String, Notification.Landing> landings;

        @Nullable
        public Long getTimestamp() {
            return timestamp;
        }

        @NonNull
        public Map getLandings() {
            // Raw Map return type; entries map a landing alias to a Notification.Landing, as
            // findLanding expects.
            return (Map) requireObject("Landings", landings);
        }

        @NonNull
        public Notification.Icon[] getIcons() {
            return (Notification.Icon[]) requireObject("Icons", icons);
        }

    }

    /**
     * Notification payload: channel and group settings, LED and sound flags, an app-state filter,
     * a toast and the alias-to-landing map that the toast's landing refers to.
     */
    public static final class Notification implements Gsonable {

        private Map<String, Landing> landing;

        /**
         * Defaults apply when no value replaces them: HIGH importance and an ANY app-state filter.
         */
        private PushPriority channel_importance = PushPriority.HIGH;
        private String channel_name;
        private String channel_description;
        private String group_name;

        private Toast toast;

        private Integer use_vibration;
        private Integer use_sound;
        private Integer use_led;
        private String led_color;
        private Integer show_expired;
        private String channel_id;
        private String group_id;
        private Long min_application_state_time;
        private AppStateFilter required_application_state = AppStateFilter.ANY;

        public Map getLandings() {
            // The landing map is required; a notification without one throws before any alias is
            // resolved.
            return (Map) requireObject("LandingMap", landing);
        }

        public Toast getToast() {
            return (Toast) requireObject("Toast", toast);
        }

        public Integer getLedColor() {
            // Null when no LED color is given; otherwise the packed ARGB int from parseColor.
            return parseColor(led_color);
        }

        public Long getMinApplicationStateTime() {
            return min_application_state_time;
        }

        @NonNull
        @SneakyThrows
        public AppStateFilter requireRequiredApplicationState() {
            if (required_application_state == null) {
                throw new IllegalContentException("required_application_state (AppStateCondition) cannot be null!");
            }
            return required_application_state;
        }

        public boolean isUseVibration() {
            // True only for 1; null or any other value means the feature is off.
            return use_vibration != null && use_vibration == 1;
        }

        public boolean isUseSound() {
            return use_sound != null && use_sound == 1;
        }

        public boolean isUseLed() {
            return use_led != null && use_led == 1;
        }

        public boolean isShowExpired() {
            return show_expired != null && show_expired == 1;
        }

        @NonNull
        public PushPriority requireChannelImportance() throws IllegalContentException {
            // Only a null value set after construction reaches this throw, since the field starts
            // as HIGH.
            if (channel_importance == null) {
                throw new IllegalContentException("channel_importance (ChannelImpotrance) cannot be null!");

            }
            return channel_importance;
        }

        public String getChannelId() {
            return channel_id;
        }

        public String getChannelName() {
            return channel_name;
        }

        public String getChannelDescription() {
            return channel_description;
        }

        public String getGroupId() {
            return group_id;
        }

        public String getGroupName() {
            return group_name;
        }

        // DISMISS and OPEN_MAIN aliases resolve to built-in landings, other aliases are looked up in the map.
        @SneakyThrows
        public static Landing findLanding(final String alias,
                                          @Nullable final Map<String, Landing> landings) {
            // The map is checked first, so even the built-in DISMISS alias fails when no landing
            // map is supplied. An empty or null alias also fails.
            if (landings == null || TextUtils.isEmpty(alias)) {
                Logger.error("ERROR", "%s - %s", alias, landings);
                throw new IllegalContentException("Landing must be configured");
            }
            // Case-insensitive match against the enum names: "dismiss" and "DISMISS" both return
            // the shared DISMISS landing without consulting the map.
            if (LandingType.DISMISS.name().equalsIgnoreCase(alias)) {
                return DISMISS;
            }
            if (LandingType.OPEN_MAIN.name().equalsIgnoreCase(alias)) {
                return OPEN_MAIN;
            }
            // Any other alias must be an exact, case-sensitive key in the map, e.g. "promo" does
            // not match a key "Promo".
            final Landing landing = landings.get(alias);
            if (landing == null) {
                throw new IllegalContentException("Landing not found in dictionary");
            }
            return landing;
        }

        /**
         * Visible content of the notification. Text and image getters fall back between fields,
         * and the action and button getters return empty arrays instead of null.
         */
        public static final class Toast implements Gsonable {

            private String title;
            private String content;
            private String big_content;
            private String public_title;
            private String public_content;
            private String icon_url;
            private String big_image_url;

            private Action[] open_actions;
            private Action[] dismiss_actions;
            private Button[] buttons;

            private String landing;
            private String icon_name;
            private String accent_color;

            public String getTitle() {
                return title;
            }

            public String getContent() {
                return content;
            }

            public String getBigContent() {
                // An empty or null big_content falls back to content, so the expanded text repeats
                // the short text.
                return TextUtils.isEmpty(big_content) ? content : big_content;
            }

            public String getPublicTitle() {
                return public_title;
            }

            public String getPublicContent() {
                return public_content;
            }

            public String getIconUrl() {
                // With no icon_url the big image URL is used as the icon, and null when both are
                // missing.
                return TextUtils.isEmpty(icon_url) ? big_image_url : icon_url;
            }

            public String getBigImageUrl() {
                return big_image_url;
            }

            public Action[] getOpenActions() {
                return open_actions == null ? EMPTY_ACTIONS : open_actions;
            }

            public Action[] getDismissActions() {
                return dismiss_actions == null ? EMPTY_ACTIONS : dismiss_actions;
            }

            public Button[] getButtons() {
                return buttons == null ? EMPTY_BUTTONS : buttons;
            }

            public Landing resolveLanding(@Nullable final Map<String, Landing> landings) {
                // The alias goes through findLanding, so a missing alias, a missing map or an
                // unknown key throws IllegalContentException.
                return findLanding(this.landing, landings);
            }

            public String requireLanding() {
                return requireAlias(landing, "Landing");
            }

            public String getIconName() {
                return icon_name;
            }

            public Integer getAccentColor() {
                return parseColor(accent_color);
            }

        }

        /**
         * A landing target whose type picks one of weblink, deeplink or activity. Each require
         * method throws when asked for a target the type does not select.
         */
        public static final class Landing implements Gsonable {

            @Nullable
            private LandingType type;
            private Link weblink;
            private Link deeplink;
            private Activity activity;

            @NonNull
            @SneakyThrows
            public LandingType requireType() {
                if (type == null) {
                    throw new IllegalContentException("Type cannot be null!");
                }
                return type;
            }

            @NonNull
            public Link requireWeblink() throws IllegalContentException {
                if (type == LandingType.WEBLINK) {
                    return (Link) requireObject("WebLink", weblink);
                }
                throw new IllegalContentException("No link for type " + type);
            }

            @NonNull
            public Link requireDeeplink() throws IllegalContentException {
                if (type == LandingType.DEEPLINK) {
                    return (Link) requireObject("Link", deeplink);
                }
                throw new IllegalContentException("No link for type " + type);
            }

            @Nullable
            public Activity getActivity() {
                // For ACTIVITY a missing activity throws; for every other type the field is
                // returned as stored and may be null.
                if (type == LandingType.ACTIVITY) {
                    return (Activity) requireObject("Activity", activity);
                }
                return activity;
            }

            public static final class Link implements Gsonable {

                private String url;

                @NonNull
                public String requireUrl() {
                    // A null or empty URL throws, so callers always get a non-empty string.
                    return requireAlias(url, "LinkUrl");
                }

            }

            public static final class WebView implements Gsonable {

            }

            public static final class Share implements Gsonable {

            }

            /**
             * Screen described by a template, with buttons, image actions, open and dismiss
             * actions, and an alias for the landing used on dismiss.
             */
            public static final class Activity implements Gsonable {

                private Template template;
                private String dismiss_landing;
                private Button[] buttons;

                private BigImage[] img_actions;

                private Action[] open_actions;

                private Action[] dismiss_actions;

                public Activity() {
                    // Starts as "DISMISS", so resolveDismissLanding returns the built-in DISMISS
                    // landing unless the field is replaced.
                    dismiss_landing = LandingType.DISMISS.name();
                }

                @NonNull
                public Landing resolveDismissLanding(@Nullable final Map<String, Landing> landings) {
                    return findLanding(dismiss_landing, landings);
                }

                public Action[] getOpenActions() {
                    return open_actions == null ? EMPTY_ACTIONS : open_actions;
                }

                public BigImage[] getImgActions() {
                    // Unlike the other array getters this returns null when no image actions are
                    // set.
                    return img_actions;
                }

                public Action[] getDismissActions() {
                    return dismiss_actions == null ? EMPTY_ACTIONS : dismiss_actions;
                }

                public Button[] getButtons() {
                    return buttons == null ? EMPTY_BUTTONS : buttons;
                }

                @NonNull
                public Template requireTemplate() {
                    // The template is required; a missing one throws through requireObject.
                    return (Template) requireObject("Template", template);
                }

            }

            /**
             * Activity content for light and dark mode. Only title and content are required; the
             * image URLs and color schemes may be null.
             */
            public static final class Template implements Gsonable {

                private String top_image_url;
                private String dm_image_url;
                private String image_url;
                private ColorScheme colors;
                private ColorScheme dm_colors;
                private String title;
                private String content;

                public String getTopImageUrl() {
                    return top_image_url;
                }

                @NonNull
                public String requireTitle() {
                    return requireAlias(title, "Title");
                }

                @NonNull
                public String requireContent() {
                    return requireAlias(content, "Content");
                }

                public ColorScheme getColors() {
                    return colors;
                }

                public ColorScheme getDarkModeColors() {
                    return dm_colors;
                }

                public String getDarkModeImageUrl() {
                    return dm_image_url;
                }

                public String getImageUrl() {
                    return image_url;
                }

            }

            /**
             * Color strings for one theme; each getter returns null for a missing value or the
             * parseColor result.
             */
            public static final class ColorScheme implements Gsonable {

                private String text;
                private String accent;
                private String btn_text;
                private String close_btn;
                private String bg;

                public Integer getAccentColor() {
                    return parseColor(accent);
                }

                public Integer getCloseBtnColor() {
                    return parseColor(close_btn);
                }

                public Integer getBgColor() {
                    return parseColor(bg);
                }

                public Integer getTextColor() {
                    return parseColor(text);
                }

                public Integer getBtnTextColor() {
                    return parseColor(btn_text);
                }

            }

        }

        /**
         * Button with text, landing alias, optional icon name and actions. Text and landing must
         * be non-empty when read.
         */
        public static final class Button implements Gsonable {

            private String text;
            private String landing;
            private String icon_name;
            private Action[] actions;

            @NonNull
            public Action[] getActions() {
                return actions == null ? EMPTY_ACTIONS : actions;
            }

            @NonNull
            public String requireText() {
                return requireAlias(text, "Text");
            }

            @NonNull
            public String requireLanding() {
                return requireAlias(landing, "Landing");
            }

            @NonNull
            public Landing resolveLanding(@Nullable final Map<String, Landing> landings) {
                return findLanding(landing, landings);
            }

            public String getIconName() {
                return icon_name;
            }

        }

        /**
         * Action entry. The name must be non-empty, the value is optional and the delivery type
         * must be present when read.
         */
        public static final class Action implements Gsonable {

            private String name;
            private String value;
            @Nullable
            private DeliveryType type;

            @NonNull
            public String requireName() {
                return requireAlias(name, "Name");
            }

            public String getValue() {
                return value;
            }

            @NonNull
            @SneakyThrows
            public DeliveryType requireType() {
                if (type == null) {
                    throw new IllegalContentException("ActionType cannot be null!");
                }
                return type;
            }

        }

        /**
         * Banner icon that links by landingId and shows an image from icon_url. Both are checked
         * as non-empty strings on read.
         */
        public static final class Icon implements Gsonable {

            @NonNull
            private Action[] open_actions;

            @NonNull
            private String landingId;

            @NonNull
            private String icon_url;

            @Nullable
            public Action[] getOpenActions() {
                // Never returns null despite the Nullable mark; a missing array becomes the shared
                // empty array.
                return open_actions == null ? EMPTY_ACTIONS : open_actions;
            }

            @NonNull
            public String requireLandingId() {
                return requireAlias(landingId, "Landing");
            }

            @NonNull
            public String requireIconUrl() {
                return requireAlias(icon_url, "IconUrl");
            }

        }

        /**
         * Image entry that opens a landing by alias and runs its actions; resolution follows
         * findLanding's rules.
         */
        public static final class BigImage implements Gsonable {

            private String landing;

            private Action[] actions;

            public Landing resolveLanding(@Nullable Map<String, Landing> landings) {
                return findLanding(landing, landings);
            }

            public Action[] getActions() {
                return actions == null ? EMPTY_ACTIONS : actions;
            }
        }

    }

    /**
     * In-app payload: display limits, timing windows, trigger events and the alias map of
     * landings. Several getters supply defaults instead of returning null.
     */
    public static final class InApp implements Gsonable {

        @NonNull
        private Integer show_count_limit;

        @NonNull
        private Long timestamp;

        @NonNull
        private String inapp_landing;

        @NonNull
        private Map<String, Notification.Landing> landing;

        @Nullable
        private List<TriggerEvent> trigger_events;

        @Nullable
        private RecipientScope trigger_mode;

        @NonNull
        private Integer track_single_session;

        @NonNull
        private Long max_track_time;

        @NonNull
        private Long min_show_timeout;

        @NonNull
        private Long show_count_period;

        @Nullable
        private String show_time_start;

        @Nullable
        private String show_time_end;

        @NonNull
        private Boolean no_check_before_showing;

        public Integer getShowCountLimit() {
            return show_count_limit;
        }

        @NonNull
        public String getInappLanding() {
            // Despite the get prefix, a null or empty alias throws here.
            return requireAlias(inapp_landing, "InAppLanding");
        }

        public Long getTimestamp() {
            return timestamp;
        }

        @NonNull
        public Map getLanding() {
            return (Map) requireObject("InAppLandingMap", landing);
        }

        @NonNull
        public List<TriggerEvent> getTriggerEvents() {
            // A missing list is replaced once by the immutable empty list, which is kept and
            // returned on later calls; adding to it throws UnsupportedOperationException.
            if (trigger_events == null) {
                trigger_events = Collections.emptyList();
            }
            return trigger_events;
        }

        public RecipientScope getTriggerMode() {
            // A missing mode defaults to ALL and is written back, so later calls skip the check.
            if (trigger_mode == null) {
                trigger_mode = RecipientScope.ALL;
            }
            return trigger_mode;
        }

        public boolean isTrackSingleSession() {
            // Unlike the other flags, null counts as true here: null or 1 gives true, 0 gives
            // false.
            return track_single_session == null || track_single_session == 1;
        }

        public Long getMaxTrackTime() {
            return max_track_time;
        }

        public long getMinShowTimeout() {
            // Unboxed to long with null as 0, so a missing timeout means no wait between shows.
            return min_show_timeout == null ? 0 : min_show_timeout;
        }

        public Long getShowCountPeriod() {
            return show_count_period;
        }

        public String getShowTimeStart() {
            return show_time_start;
        }

        public String getShowTimeEnd() {
            return show_time_end;
        }

        public boolean isNoCheckBeforeShowing() {
            return no_check_before_showing == null ? false : no_check_before_showing;
        }

        public static final class TriggerEvent implements Gsonable {

            private String name;
            private Integer timeout;
            private String value;

            @NonNull
            public String getName() {
                return requireAlias(name, "TriggerEventName");
            }

            @NonNull
            public Integer getTimeout() {
                // A missing timeout reads as 0 rather than null.
                return timeout == null ? 0 : timeout;
            }

            public String getValue() {
                return value;
            }

            @Override
            public String toString() {
                return "TriggerEvent{" +
                        "name='" + name + '\'' +
                        ", timeout=" + timeout +
                        ", value='" + value + '\'' +
                        '}';
            }

        }

    }

    /**
     * A null or empty value throws. The log names the property, e.g. "Title must be set", while
     * the exception message stays generic.
     */
    @SneakyThrows
    public static String requireAlias(@Nullable final String value,
                                      @NonNull final String propertyName) {
        if (TextUtils.isEmpty(value)) {
            final String message = propertyName + " must be set";
            Logger.error("NotifyGcmMessage", message);
            throw new IllegalContentException("Alias must be set");
        }
        return value;
    }

    /**
     * Null check shared by every require and get method for nested objects. It logs the object
     * name and throws the unchecked IllegalContentException.
     */
    @SneakyThrows
    public static Object requireObject(@NonNull final String objectName,
                                       @Nullable final Object object) {
        if (object == null) {
            final String message = objectName + " must be set";
            Logger.error("NotifyGcmMessage", message);
            throw new IllegalContentException("Alias must be set");
        }
        return object;
    }

    @SneakyThrows
    public static Integer parseColor(@Nullable final String color) {
        // A missing color is not an error; it yields null so callers can keep their default.
        if (color == null) {
            return null;
        }
        if (!color.startsWith("#") && (color.length() == 6 || color.length() == 8))
            throw new IllegalContentException("Color must start with '#' and have valid length");

        try {
            // Android's Color.parseColor reads #RRGGBB or #AARRGGBB, e.g. "#FF0000" gives
            // 0xFFFF0000. Its IllegalArgumentException is rethrown as IllegalContentException.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            throw new IllegalContentException("Illegal color format");
        }
    }


    /**
     * Unchecked, so every require method can throw it without a throws clause and a bad payload
     * fails at the point of reading.
     */
    public static final class IllegalContentException extends RuntimeException {

        public IllegalContentException(String description) {
            super(description);
        }

    }

}
