/*
 * Serializable report of a push's status at a given time, whose id combines all three fields.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import lanrabex.request.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

class NotifyPushStatusData implements Gsonable, RequestData {

    final String id;
    final long timestamp;
    final String status;

    public NotifyPushStatusData(@NonNull String pushId,
                                @NonNull String status,
                                long timestamp) {
        this.id = pushId;
        this.status = status;
        this.timestamp = timestamp;
    }

    @SuppressWarnings("unused")
    private NotifyPushStatusData() {
        id = null;
        timestamp = 0;
        status = null;
    }

    @Override
    public final String getId() {
        // For example, push "p1", status "s" and timestamp 5 give "push_status_p1_s_5". Locale.US
        // keeps the number format fixed.
        return String.format(Locale.US, "push_status_%s_%s_%d", id, status, timestamp);
    }
}
