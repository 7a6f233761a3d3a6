package lanrabex.network;

import androidx.annotation.NonNull;

import lanrabex.context.RequestSender;
import lanrabex.permission.Logger;

import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Hands a request to the request sender at once; the tag names the caller in the log.
 */
public abstract class RequestScheduler {

    /**
     * Nothing is deferred here: this sends at once, exactly like execute.
     */
    public static void schedule(@NonNull String tag, @NonNull RequestSender sender, @NonNull RequestBase request) {
        execute(tag, sender, request);
    }

    public static void execute(@NonNull String tag, @NonNull RequestSender sender, @NonNull RequestBase request) {
        Logger.debug(tag, "send %s request", request.getApiNameForStatistics());
        // A delay of zero: the request goes out without waiting.
        sender.execute(request, 0);
    }
}
