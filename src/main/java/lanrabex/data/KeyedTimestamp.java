/*
 * Contract for an item that reports a string key and a long timestamp.
 */
package lanrabex.data;

public interface KeyedTimestamp {
    long getTimestamp();
    String getKey();

}
