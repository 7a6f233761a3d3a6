/*
 * Table from MessageType ordinals to case numbers 1–3 for EMPTY, API_INTERNAL_INITIALIZE and
 * API_INITIALIZE_API_GROUP. All other types map to 0.
 */
package lanrabex.component;

import lanrabex.dispatch.MessageType;

public abstract class MessageTypeSwitchMap {

    public static final int[] $SwitchMap$lanrabex$dispatch$MessageType;

    static {
        int[] map = $SwitchMap$lanrabex$dispatch$MessageType = new int[MessageType.values().length];
        // Catching NoSuchFieldError lets the table still load when a constant is missing from the
        // enum at run time.
        try {
            map[MessageType.EMPTY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lanrabex$dispatch$MessageType[MessageType.API_INTERNAL_INITIALIZE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lanrabex$dispatch$MessageType[MessageType.API_INITIALIZE_API_GROUP.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
