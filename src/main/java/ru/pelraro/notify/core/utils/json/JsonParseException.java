package ru.pelraro.notify.core.utils.json;

import lanrabex.component.AppComponentHolder;

public class JsonParseException extends RuntimeException {

    public JsonParseException(String message, Throwable t) {
        // the message is kept only when the config allows detailed errors
        super((AppComponentHolder.getConfig().isDebugMode()) ? message : null, t);
    }

    /**
     * Unlike the two-argument constructor, this one always keeps the message, whatever the
     * detailed-errors setting.
     */
    public JsonParseException(String message) {
        super(message);
    }
}
