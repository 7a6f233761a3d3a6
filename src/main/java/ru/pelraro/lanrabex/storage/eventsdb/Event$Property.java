package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Identity is name plus value, so a property set keeps one entry per distinct pair.
 */
public final class Event$Property implements Gsonable {

    private String name;
    private Object value;

    /**
     * No-argument constructor for JSON parsing; equals and hashCode assume both fields were
     * filled.
     */
    public Event$Property() {

    }

    public Event$Property(@NonNull final String name, @NonNull final Object value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final Object getValue() {
        return value;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Event$Property property = (Event$Property) o;
        return name.equals(property.name) && value.equals(property.value);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", value=" + value +
                '}';
    }

}
