/*
 * Response for an EventsApiRequest; it uses only the shared status fields and validity rule.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.EventsApiRequest;

public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {

}
