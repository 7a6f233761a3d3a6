/*
 * Three delivery modes, which ModeSwitchMap maps to switch indices 1 to 3.
 */
package lanrabex.dispatch;

public enum DeliveryMode {
    EXTENDED,
    NORMAL,
    NONE
}
