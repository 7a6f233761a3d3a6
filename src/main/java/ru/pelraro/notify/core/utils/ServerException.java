package ru.pelraro.notify.core.utils;

/**
 * Исключительная ситуация на сервере, из-за которой пришел некорректный или пустой ответ.
 */
public class ServerException extends Exception {

    /**
     * Response code with which an answer was received, it was wrong.
     */
    public final int responseCode;

    /**
     * Message embeds the code, e.g. 503 gives "response code is 503".
     */
    public ServerException(int responseCode) {
        super("response code is " + responseCode);
        this.responseCode = responseCode;
    }
}
