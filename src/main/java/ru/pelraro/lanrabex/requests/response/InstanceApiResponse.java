/*
 * Exposes the configuration block returned for an InstanceRequest through null-tolerant getters.
 * The nested Config holds the raw values as received. Every getter returns null when the whole
 * block or its own field is absent, so callers can tell "not sent" from a real value. Numeric
 * settings pass through unchanged, while switches sent as integers become Booleans that are true
 * only for exactly 1.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.notify.core.utils.Gsonable;

public class InstanceApiResponse extends NotifyApiResponseBase<InstanceRequest> {

    /**
     * Null when the response carried no config block, which is why each getter checks it before
     * reading a field.
     */
    private Config config;

    /**
     * The conditional has type Long, so a missing config yields null rather than failing on
     * unboxing; the other numeric getters work the same way with their own Long or Integer type.
     */
    public final Long getUpdateTimeout() {
        return config != null ? config.update_timeout : null;
    }

    public final Integer getGcmDelayAfterSignout() {
        return config != null ? config.gcm_delay_after_signout : null;
    }

    public final Integer getRefreshPushTokenTimeout() {
        return config != null ? config.refresh_push_token_timeout : null;
    }

    public final Long getUploadEventsTimeout() {
        return config != null ? config.upload_events_timeout : null;
    }

    public final Integer getMaxEventsPerUpload() {
        return config != null ? config.max_events_per_upload : null;
    }

    public final Long getEventsSplitInterval() {
        return config != null ? config.events_split_interval : null;
    }

    public final Integer getNotifyContentTimeout() {
        return config != null ? config.notify_content_timeout : null;
    }

    /**
     * Tri-state: null if not sent, true only for 1, and false for any other number such as 0 or 2.
     * Every Boolean getter below follows the same rule.
     */
    public final Boolean isUploadEvents() {
        if (config != null && config.upload_events != null) {
            return config.upload_events == 1;
        } else {
            return null;
        }
    }

    public final Boolean isSavePermanentEvents() {
        if (config != null && config.save_permanent_events != null) {
            return config.save_permanent_events == 1;
        } else {
            return null;
        }
    }

    public final Boolean isUseAggregation() {
        if (config != null && config.use_aggregation != null) {
            return config.use_aggregation == 1;
        } else {
            return null;
        }
    }

    public final Boolean isUseKeepActivity() {
        if (config != null && config.use_keep_activity != null) {
            return config.use_keep_activity == 1;
        }
        return null;
    }

    public final Boolean isUseKeepToast() {
        if (config != null && config.use_keep_toast != null) {
            return config.use_keep_toast == 1;
        }
        return null;
    }

    public final Boolean isUseRestoreContent() {
        if (config != null && config.use_restore_content != null) {
            return config.use_restore_content == 1;
        }
        return null;
    }

    public final Boolean isUseInapp() {
        if (config != null && config.use_inapp != null) {
            return config.use_inapp == 1;
        }
        return null;
    }

    public final Boolean isUseBanner() {
        if (config != null && config.use_banner != null) {
            return config.use_banner == 1;
        }
        return null;
    }

    public final Boolean isRestrictBackgroundOptimization() {
        if (config != null && config.restrict_background_optimization != null) {
            return config.restrict_background_optimization == 1;
        }
        return null;
    }

    public final Long getInappGlobalShowTimeout() {
        return config != null ? config.inapp_global_show_timeout : null;
    }

    public final Long getInappFetchTimeout() {
        return config != null ? config.inapp_fetch_timeout : null;
    }

    public final Long getInappForceFetchTimeout() {
        return config != null ? config.inapp_force_fetch_timeout : null;
    }

    /**
     * Holds the settings exactly as received, with integer codes for switches. It has no setters
     * and a private constructor, so code outside this file can only read its values through the
     * enclosing class's getters.
     */
    public static final class Config implements Gsonable {

        /**
         * Widths differ between fields: some timeouts are Long and others Integer, and each getter
         * keeps its field's type.
         */
        private Long update_timeout;
        /**
         * Switch fields like this one are Integer codes, each converted by the matching is-getter.
         */
        private Integer upload_events;
        private Integer save_permanent_events;
        private Integer use_aggregation;
        private Long upload_events_timeout;
        private Integer max_events_per_upload;
        private Long events_split_interval;
        private Integer use_keep_activity;
        private Integer use_keep_toast;
        private Integer use_restore_content;
        private Integer notify_content_timeout;
        private Integer gcm_delay_after_signout;
        private Integer refresh_push_token_timeout;
        private Integer use_inapp;
        private Integer use_banner;
        private Integer restrict_background_optimization;
        private Long inapp_global_show_timeout;
        private Long inapp_fetch_timeout;
        private Long inapp_force_fetch_timeout;

        private Config() {

        }

    }

}
