/*
 * Interface through which callers get ready-built request objects, one factory method per request
 * type. Each method takes only its per-call arguments, so the implementation has to supply the
 * environment, network and state objects the request constructors need.
 */
package lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.CallbackRequest;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.lanrabex.requests.RequestTimestamp;

public interface ApiRequestFactory {
    InstanceRequest instanceApiRequest();

    EventsApiRequest eventsApiRequest();

    /**
     * Both the in-app and banner factories accept a nullable impressions list, unlike the non-null
     * arguments of the other factories.
     */
    InAppRequest inAppApiRequest(@Nullable List<RequestTimestamp> impressions);

    BannerRequest bannerApiRequest(@Nullable List<RequestTimestamp> impressions);

    ContentApiRequest contentApiRequest(@NonNull String url, @NonNull String tag);

    CallbackRequest createCallbackRequest(@NonNull String url);

    PushStatusRequest createPushStatusRequest(@NonNull String messageId, @NonNull String messageStatus, long messageTime);

    NotifyUserPropertiesRequest userPropertiesRequest(@NonNull List<UserProperty> properties);
}
