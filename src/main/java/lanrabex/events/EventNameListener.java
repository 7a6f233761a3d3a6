/*
 * Callback receiving an event's name, with optional session id and timestamp.
 */
package lanrabex.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface EventNameListener {
    void handleEventWithName(@NonNull String eventName, @Nullable String sessionId, @Nullable Long timestamp);
}
