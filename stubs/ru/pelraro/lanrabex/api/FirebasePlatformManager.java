package ru.pelraro.lanrabex.api;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

/**
 * A stand-in for the push platform module, for tests and the start run: the SDK finds it by class
 * name, as it finds the real module, through its static getInstance(). It is always available; the
 * token it hands out is made from the sender id and this install (an id drawn once per process)
 * and a generation that deleteToken moves on, so a deleted token is never handed out again. Its
 * install referrer client answers the referrer a run has given it (null when none), and
 * deliverMessage hands a push message to the SDK the way the platform's messaging service does:
 * through the handler registered with PlatformInternalFactory.
 */
public final class FirebasePlatformManager implements PlatformManager {

    private static final FirebasePlatformManager INSTANCE = new FirebasePlatformManager();

    private final String installId = UUID.randomUUID().toString();
    private int generation;
    private volatile String installReferrer;

    public static FirebasePlatformManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return "firebase";
    }

    @Override
    public boolean isPlatformAvailable(Context context) {
        return true;
    }

    @Override
    public void enable(Context context) {
    }

    /**
     * The stand-in has no advertising id.
     */
    @Override
    public String getAdvertisingId(Context context) {
        return null;
    }

    @Override
    public String getStatus(Context context) {
        return null;
    }

    @Override
    public synchronized void getToken(Context context, String senderId, OnResultListener<String> listener) {
        listener.onSuccess(senderId + ":" + installId + ":" + generation);
    }

    @Override
    public synchronized void deleteToken(Context context) {
        generation++;
    }

    @Override
    public PlatformInstallReferrerClient getInstallReferrerClient() {
        return (context, listener) -> listener.onInstallReferrer(installReferrer);
    }

    /**
     * The referrer the install referrer client answers from now on.
     */
    public void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    /**
     * Delivers a push message as the platform's messaging service does.
     */
    public void deliverMessage(Context context, Map<String, String> data) {
        PlatformMessageHandler handler = PlatformInternalFactory.getMessageHandler();
        if (handler == null) {
            throw new IllegalStateException("no message handler registered: the SDK has not started");
        }
        handler.onMessageReceived(context, data);
    }
}
