/*
 * Wraps client-side failures in one checked exception and tags each with an ErrorKind so callers
 * can tell them apart. I/O, JSON and parse causes map to DEFAULT, and a SecurityException maps to
 * NO_INTERNET_PERMISSION. The message-only constructor takes the kind from the caller.
 */
package ru.pelraro.notify.core.utils;

import java.io.IOException;

import org.json.JSONException;

import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Исключительная ситуация на клиенте.
 */
public class ClientException extends Exception {

    /**
     * Опциональный тип ошибки, позволяющий отличить какого рода ошибка происходит по сравнению с другими.
     */
    public final ErrorKind errorType;

    public ClientException(IOException cause) {
        super(cause);
        errorType = ErrorKind.DEFAULT;
    }

    public ClientException(JSONException cause) {
        super(cause);
        errorType = ErrorKind.DEFAULT;
    }

    public ClientException(JsonParseException cause) {
        super(cause);
        errorType = ErrorKind.DEFAULT;
    }

    public ClientException(SecurityException cause) {
        super(cause);
        errorType = ErrorKind.NO_INTERNET_PERMISSION;
    }

    public ClientException(String description, ErrorKind errorType) {
        super(description);
        this.errorType = errorType;
    }

}
