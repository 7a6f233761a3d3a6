package ru.pelraro.lanrabex.logic.helpers;

/**
 * Holds the error of a state switch that the transition rules refuse.
 */
public final class StateSwitchValidator {

    private StateSwitchValidator() {
    }

    /**
     * A checked exception, so every caller of a refused switch has to handle it.
     */
    public static final class StateInvalidException extends Exception {

        public StateInvalidException(String message) {
            super(message);
        }
    }
}
