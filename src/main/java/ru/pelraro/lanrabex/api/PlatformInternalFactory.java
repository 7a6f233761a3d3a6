package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where a push platform module finds the handler the SDK registers at start, to hand it the
 * messages and tokens its service receives.
 */
public final class PlatformInternalFactory {

    /**
     * Volatile so a platform service thread sees the handler registered at start.
     */
    public static volatile PlatformMessageHandler messageHandler;

    private PlatformInternalFactory() {
    }

    public static void register(@NonNull PlatformMessageHandler handler) {
        // A later registration replaces the earlier handler.
        messageHandler = handler;
    }

    /**
     * The registered handler, or null before the SDK has started.
     */
    @Nullable
    public static PlatformMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
