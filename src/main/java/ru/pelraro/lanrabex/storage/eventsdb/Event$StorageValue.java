package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Value and properties packed together so they can be stored as one JSON string in the value
 * column.
 */
final class Event$StorageValue implements Gsonable {

    @Nullable String value;
    Set<Event$Property> properties;

    public Event$StorageValue() {

    }

    public Event$StorageValue(@Nullable String value, @NonNull Set<Event$Property> properties) {
        this.value = value;
        this.properties = properties;
    }

}
