package ru.pelraro.notify.core.requests.response;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Base for parsed responses; the request field is set separately since it is transient and never
 * comes from JSON.
 */
public abstract class ResponseBase<T extends RequestBase> implements Gsonable {

    /**
     * Исходный запрос на который это является ответом.
     * Помечается как transient чтобы не сериализовалось отдельно в json.
     */
    public transient RequestBase request;

    /**
     * Each subclass decides what counts as a usable response.
     */
    public abstract boolean isValid();
}
