package lanrabex.logic2;

/**
 * Time source.
 */
public interface Clock {

    /**
     * Wall-clock time in epoch milliseconds, as used for show deadlines.
     */
    long currentTimeMillis();
}
