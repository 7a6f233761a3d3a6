package ru.pelraro.notify.core.utils;

/**
 * Класс может быть автоматически сериализован/десериализован.
 */
public interface Gsonable {
}
