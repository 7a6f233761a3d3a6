/*
 * Response for a PushStatusRequest that uses only the shared status fields.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.PushStatusRequest;

public class NotifyPushStatusApiResponse extends NotifyApiResponseBase<PushStatusRequest> {

}
