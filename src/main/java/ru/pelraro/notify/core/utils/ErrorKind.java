package ru.pelraro.notify.core.utils;

/**
 * Опциональный тип ошибки при попытке отправить сообщение/запрос на сервет, в случае этим свойством можно одолжить
 * детальную причину ошибки.
 */
public enum ErrorKind {
    /**
     * Only DEFAULT and NO_INTERNET_PERMISSION are assigned by ClientException's typed
     * constructors; others come through the description constructor.
     */
    DEFAULT, /*не описываемая ошибка*/
    CANCELLED, /*отменена*/
    REJECTED_BY_POLICY, /*отклонен по политикам запросов (таймауты, уровни доверия...)*/
    REJECTED_BY_INTERCEPTOR_ERROR, /*отклонен внешним интерсептаором запросов*/
    NO_INTERNET_PERMISSION, /*отклонен по причине отсутствия разрешения на использование интернета*/
}
