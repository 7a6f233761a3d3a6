package ru.pelraro.lanrabex.service;

/**
 * A push platform failed to handle its id or token.
 */
public class IdException extends Exception {

    /**
     * The cause is kept, and the message becomes the cause's toString.
     */
    public IdException(Exception cause) {
        super(cause);
    }
}
