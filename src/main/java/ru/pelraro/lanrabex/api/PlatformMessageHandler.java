package ru.pelraro.lanrabex.api;

import android.content.Context;

import java.util.Map;

/**
 * Receives what a push platform module's messaging service gets: push messages and new tokens.
 */
public interface PlatformMessageHandler {

    /**
     * pushData holds the message's key-value data as the platform delivered it.
     */
    void onMessageReceived(Context context, Map<String, String> pushData);

    void onNewToken(Context context, String token);
}
