/*
 * Builds three tables from enum ordinals to dense case numbers. TransferStage maps its four listed
 * stages to 1–4, MessageType maps only API_APPLICATION_START_CONFIG_CHANGED to 1, and
 * NetworkSyncMode maps DISABLED, WIFI_ONLY, CELLULAR_IF_NOT_METERED and DEFAULT to 1–4. Unlisted
 * constants stay 0.
 */
package lanrabex.component;

import lanrabex.dispatch.MessageType;
import lanrabex.permission.TransferStage;

import ru.pelraro.notify.core.api.NetworkSyncMode;

public abstract class SwitchMaps {

    public static final int[] $SwitchMap$ru$pelraro$notify$core$api$NetworkSyncMode;
    public static final int[] $SwitchMap$lanrabex$dispatch$MessageType;
    public static final int[] $SwitchMap$lanrabex$permission$TransferStage;

    static {
        // Each array is sized by values().length, so every ordinal is a valid index. For example,
        // AFTER_UPLOAD's slot holds 4 wherever that constant is declared in the enum.
        int[] stages = $SwitchMap$lanrabex$permission$TransferStage = new int[TransferStage.values().length];
        // A NoSuchFieldError for one missing constant skips only that entry and leaves its slot at
        // 0, while the remaining entries still fill in.
        try {
            stages[TransferStage.BEFORE_DOWNLOAD.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lanrabex$permission$TransferStage[TransferStage.BEFORE_UPLOAD.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lanrabex$permission$TransferStage[TransferStage.AFTER_DOWNLOAD.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$lanrabex$permission$TransferStage[TransferStage.AFTER_UPLOAD.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        int[] messageTypes = $SwitchMap$lanrabex$dispatch$MessageType = new int[MessageType.values().length];
        try {
            messageTypes[MessageType.API_APPLICATION_START_CONFIG_CHANGED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        // The case numbers follow the order listed here, not the enum's declaration order, so
        // reordering NetworkSyncMode does not change them.
        int[] syncModes = $SwitchMap$ru$pelraro$notify$core$api$NetworkSyncMode = new int[NetworkSyncMode.values().length];
        try {
            syncModes[NetworkSyncMode.DISABLED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ru$pelraro$notify$core$api$NetworkSyncMode[NetworkSyncMode.WIFI_ONLY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ru$pelraro$notify$core$api$NetworkSyncMode[NetworkSyncMode.CELLULAR_IF_NOT_METERED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$ru$pelraro$notify$core$api$NetworkSyncMode[NetworkSyncMode.DEFAULT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
