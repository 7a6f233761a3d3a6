/*
 * Clock backed by System.currentTimeMillis, shared through INSTANCE, which InAppShowParams uses.
 */
package lanrabex.logic2;

public final class SystemClock implements Clock {

    public static final SystemClock INSTANCE = new SystemClock();

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
