package ru.pelraro.notify.core.utils;

/**
 * Ошибка, как правило во внутренней тяжелой логике, в которой неизвестно ошибка в коде, сервере или клиенте.
 */
public class SmartException extends RuntimeException {

    /**
     * Unchecked, so it can leave code that declares no exceptions.
     */
    public SmartException(String description, Throwable throwable) {
        super(description, throwable);
    }
}
