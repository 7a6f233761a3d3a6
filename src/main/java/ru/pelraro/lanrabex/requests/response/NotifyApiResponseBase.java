/*
 * Common status envelope for notify API responses: status, detail code, description and server
 * time. The enum getters replace a missing value with UNKNOWN and store that replacement, while
 * isValid, isUndefinedApplicationError and toString read the raw fields.
 */
package ru.pelraro.lanrabex.requests.response;

import lanrabex.api.ApiRequestBase;

import ru.pelraro.notify.core.requests.response.ResponseBase;

public abstract class NotifyApiResponseBase<T extends ApiRequestBase> extends ResponseBase<T> {

    private ResponseStatus status;
    private String description;
    private DetailStatus detail_status;
    private Long server_time;

    public final ResponseStatus getStatus() {
        // Writes UNKNOWN back into the field, so after this call toString shows UNKNOWN instead of
        // null.
        if (status == null) {
            status = ResponseStatus.UNKNOWN;
        }
        return status;
    }

    public final DetailStatus getDetailStatus() {
        if (detail_status == null) {
            detail_status = DetailStatus.UNKNOWN;
        }
        return detail_status;
    }

    public final Long getServerTime() {
        return server_time;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public boolean isValid() {
        // Reads the field directly, so a null status simply counts as not OK; subclasses may
        // require a different status.
        return status == ResponseStatus.OK;
    }

    public final boolean isUndefinedApplicationError() {
        return status == ResponseStatus.ERROR && detail_status == DetailStatus.UNDEFINED_APPLICATION;
    }

    /**
     * Forces the status to OK, so isValid returns true whatever was parsed.
     */
    public final void markOk() {
        status = ResponseStatus.OK;
    }

    @Override
    public final String toString() {
        return "NotifyApiResponseBase{" +
                "status=" + status +
                ", description='" + description + '\'' +
                ", detail_status='" + detail_status + '\'' +
                ", server_time='" + server_time + '\'' +
                '}';
    }

}
