/*
 * Fills a table indexed by DeliveryMode ordinal, giving EXTENDED 1, NORMAL 2 and NONE 3, so a
 * switch can branch on these integers.
 */
package lanrabex.dispatch;

/**
 * Maps delivery modes to switch case indices.
 */
public abstract class ModeSwitchMap {

    public static final int[] $SwitchMap$lanrabex$dispatch$DeliveryMode;

    static {
        // Each assignment has its own try, so a constant missing at run time leaves only its own
        // slot at the int default of 0.
        int[] modes = $SwitchMap$lanrabex$dispatch$DeliveryMode = new int[DeliveryMode.values().length];
        try {
            modes[DeliveryMode.EXTENDED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$lanrabex$dispatch$DeliveryMode[DeliveryMode.NORMAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$lanrabex$dispatch$DeliveryMode[DeliveryMode.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
