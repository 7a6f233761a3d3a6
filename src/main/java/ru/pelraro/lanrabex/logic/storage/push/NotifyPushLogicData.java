package ru.pelraro.lanrabex.logic.storage.push;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Logic data of a push notification: whether its toast was shown, whether its expiry was
 * reported, and whether its content wait is over.
 */
public final class NotifyPushLogicData extends NotifyLogicData {

    /**
     * Each flag only goes from false to true; nothing here clears it.
     */
    public boolean shown;
    public boolean expiredReported;
    /**
     * Set when the content timeout has passed: the toast is then shown with whatever content is
     * there instead of waiting for it again.
     */
    public boolean contentDownloaded;

    /**
     * A new push logic starts with all three flags false.
     */
    public NotifyPushLogicData(NotifyGcmMessage message) {
        super(message);
    }

    public boolean wasShown() {
        return shown;
    }

    public void setShown() {
        shown = true;
    }

    public boolean isExpiredReported() {
        return expiredReported;
    }

    public void setExpiredReported() {
        expiredReported = true;
    }

    public void markContentTimeoutExpired() {
        contentDownloaded = true;
    }

    public boolean isContentDownloaded() {
        return contentDownloaded;
    }
}
