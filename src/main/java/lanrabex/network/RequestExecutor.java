package lanrabex.network;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Sends requests; the outcome arrives on the bus as SERVER_ACTION_RESULT, SERVER_ACTION_FAILURE or
 * SERVER_ACTION_REMOVED.
 */
public interface RequestExecutor {
    /**
     * Nothing is returned; the outcome must be awaited on the bus.
     */
    void execute(@NonNull RequestBase request, int delayMillis);
}
