package lanrabex.network;

import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.RequestBase;

/**
 * Turns a request into a descriptor that can be stored, and a stored descriptor back into a
 * request.
 */
public interface RequestFactory {
    /**
     * Inverse of createDescriptor; rebuilds a request from a stored descriptor.
     */
    RequestBase createRequest(ActionDescriptor descriptor);

    ActionDescriptor createDescriptor(RequestBase request);
}
