/*
 * Serializable pair of an item id and its timestamp, sent as part of fetch request data.
 */
package ru.pelraro.lanrabex.requests;

import java.util.Locale;

import ru.pelraro.notify.core.utils.Gsonable;

public class RequestTimestamp implements Gsonable {

    public RequestTimestamp() {
    }

    public RequestTimestamp(String id, Long ts) {
        this.id = id;
        this.ts = ts;
    }

    private String id;
    private Long ts;

    @Override
    public final String toString() {
        // Null fields are shown as "null", for example "Timestamp(x,null)".
        return String.format(Locale.US, "Timestamp(%s,%s)", id, ts);
    }
}
