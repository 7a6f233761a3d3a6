/*
 * Package-private subtype of ClassCastException, so any catch of ClassCastException also catches
 * it.
 */
package ru.pelraro.notify.core.utils.bouncycastle;

class MemoableResetException extends ClassCastException {

    /**
     * Leaves both message and cause null.
     */
    MemoableResetException() {
    }
}
