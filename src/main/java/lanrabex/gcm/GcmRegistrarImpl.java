/*
 * Keeps a push token in a key-value store and requests a new one from the platform manager when it
 * is missing or was saved under another app version. initialize enables the platform, subscribes
 * to reset and refresh messages and checks the token. Registration runs on the calling thread: it
 * clears the stored token, waits up to five seconds per request, backs off between attempts and
 * reports the outcome on the dispatcher.
 */
package lanrabex.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.AppUtils;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.JobType;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.service.IdException;

public final class GcmRegistrarImpl implements GcmRegistrar, MessageHandler {

    public final Context context;
    public final MessageDispatcher eventBus;
    public final PlatformManager platformManager;
    public final Lazy<KeyValueStore> prefsLazy;
    /**
     * Set while a registration loop runs, so concurrent callers return at once instead of starting
     * a second loop.
     */
    public final AtomicBoolean registering = new AtomicBoolean(false);
    /**
     * Set once the platform is found unavailable; after that registerWithRetries returns
     * immediately for the life of this instance.
     */
    public final AtomicBoolean playServicesNotified = new AtomicBoolean(false);
    /**
     * Monitor used only for the backoff wait, separate from the instance monitor that guards token
     * writes.
     */
    public final Object lock = new Object();

    public GcmRegistrarImpl(Context context, MessageDispatcher eventBus, PlatformManager platformManager, Lazy<KeyValueStore> prefsLazy) {
        this.context = context;
        this.prefsLazy = prefsLazy;
        this.eventBus = eventBus;
        this.platformManager = platformManager;
    }

    /**
     * Returns the stored token only when the saved app version matches the current version code;
     * for example, stored "41" against current 42 triggers registration and returns null. A call
     * that starts registration returns null even if a token gets saved meanwhile.
     */
    @Override
    public String getRegistrationId() {
        String token = this.prefsLazy.get().getValue("gcm_registration_id");
        if (TextUtils.isEmpty(token)) {
            Logger.debug("GcmRegistrar", "GCM token not found");
            this.registerWithRetries();
            return null;
        }

        String lastAppVersion = this.prefsLazy.get().getValue("gcm_app_version");
        String currentAppVersion = Integer.toString(AppUtils.getAppVersion(this.context));
        if (TextUtils.equals(lastAppVersion, currentAppVersion)) {
            return token;
        }

        Logger.debug("GcmRegistrar", "app version changed");
        this.registerWithRetries();
        return null;
    }

    @Override
    public boolean isRegistered() {
        // Goes through getRegistrationId, so checking status can itself start a blocking
        // registration.
        return !TextUtils.isEmpty(this.getRegistrationId());
    }

    /**
     * Order: enable the platform, subscribe to API_RESET and GCM_REFRESH_TOKEN, then check the
     * token, which may run the full registration loop on this thread.
     */
    @Override
    public void initialize() {
        this.platformManager.enable(this.context);
        this.eventBus.register(Arrays.asList(MessageType.API_RESET, MessageType.GCM_REFRESH_TOKEN), this);
        this.getRegistrationId();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (MessageFactory.getType(message, "GcmRegistrar")) {
            case API_RESET:
                synchronized (this) {
                    Logger.debug("GcmRegistrar", "clear GCM token");
                    this.prefsLazy.get().removeValue("gcm_registration_id").removeValue("gcm_app_version").commitSync();
                }
                return true;
            case GCM_REFRESH_TOKEN:
                // JobType.valueOf throws when the bundle lacks the key or holds an unknown name;
                // the parsed type is only logged.
                JobType checkType = JobType.valueOf(((Bundle) MessageFactory.getData(message)).getString("gcm_token_check_type"));
                Logger.debug("GcmRegistrar", "refresh token with type: %s", checkType);
                // Clearing first makes the following getRegistrationId see no token and start
                // registration.
                this.clearToken();
                this.getRegistrationId();
                return true;
            default:
                break;

        }
        return false;
    }

    /**
     * Stores the version code beside the token so getRegistrationId can detect an app update; it
     * is synchronized on this, like every token clear.
     */
    public final synchronized void saveToken(String token) {
        int appVersion = AppUtils.getAppVersion(this.context);
        Logger.debug("GcmRegistrar", "save GCM token %s on app version %s", token, appVersion);
        this.prefsLazy.get().putValue("gcm_registration_id", token).putValue("gcm_app_version", Integer.toString(appVersion)).commitSync();
    }

    public final synchronized void clearToken() {
        Logger.debug("GcmRegistrar", "clear GCM token");
        this.prefsLazy.get().removeValue("gcm_registration_id").removeValue("gcm_app_version").commitSync();
    }

    public final void registerWithRetries() {

        if (this.playServicesNotified.get()) {
            return;
        }
        
        // compareAndSet lets exactly one thread enter; the finally block resets the flag however
        // the loop ends.
        if (!this.registering.compareAndSet(false, true)) {
            return;
        }
        
        Logger.debug("GcmRegistrar", "initialize registration");

        try {
            int maxRetries = 15;
            
            // The old token is removed before any attempt, so readers get null until a new one is
            // saved.
            synchronized (this) {
                Logger.debug("GcmRegistrar", "clear GCM token");
                this.prefsLazy.get().removeValue("gcm_registration_id").removeValue("gcm_app_version").commitSync();
            }

            int attempt = 0;

            // Up to 15 attempts, numbered 0 to 14; attempt 0 runs without waiting.
            while (attempt < maxRetries) {

                if (this.waitBackoff(attempt)) {
                    break;
                }
                
                try {
                    String[] tokenHolder = {null};
                    Exception[] serviceError = {null};
                    CountDownLatch latch = new CountDownLatch(1);
                    this.platformManager.getToken(this.context, "", new TokenCallback(tokenHolder, latch, serviceError));

                    if (!latch.await(5L, TimeUnit.SECONDS)) {
                        serviceError[0] = new TimeoutException();
                    }

                    String token = tokenHolder[0];
                    if (token == null || TextUtils.isEmpty(token)) {
                        Logger.info("GcmRegistrar", "GCM service access error", serviceError[0]);
                        throw new IdException(serviceError[0]);
                    }
                    
                    Logger.debug("GcmRegistrar", "GCM registration id %s was received and stored in shared preferences", tokenHolder[0]);
                    this.saveToken(tokenHolder[0]);
                    // Saving precedes the post, so listeners reacting to GCM_TOKEN_UPDATED already
                    // find the token in the store.
                    this.eventBus.post(MessageFactory.create(MessageType.GCM_TOKEN_UPDATED, tokenHolder[0]));
                    return;
                } catch (IdException e) {
                    if (checkPlayServices()) {
                        break;
                    }

                    Logger.info("GcmRegistrar", "failed to get GCM registration id on attempt %d", attempt);
                    ++attempt;

                    // After the fifteenth failed attempt the failure is posted with the flag true;
                    // other exceptions post it with false and stop at once.
                    if (attempt >= maxRetries) {
                        IOException error = new IOException("Max GCM registration attempt reached", e);
                        this.eventBus.post(MessageFactory.create(MessageType.GCM_TOKEN_UPDATE_FAILED, error, true));
                    }
                } catch (Exception e) {
                    Logger.info("GcmRegistrar", "not enough permissions to register GCM channel or other error", e);
                    this.eventBus.post(MessageFactory.create(MessageType.GCM_TOKEN_UPDATE_FAILED, e, false));
                    break;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log("GcmRegistrar", "failed to register GCM", e);
        } finally {
            this.registering.set(false);
        }
    }

    /**
     * Returns true when the platform is unavailable; the status text is posted once per instance
     * but logged on every call.
     */
    public final boolean checkPlayServices() {
        boolean serviceCheck = this.platformManager.isPlatformAvailable(this.context);
        Logger.debug("GcmRegistrar", "service available: %b", serviceCheck);

        if (!serviceCheck) {
            String error = this.platformManager.getStatus(this.context);
            Logger.debug("GcmRegistrar", "service check result: %s", error);
            if (this.playServicesNotified.compareAndSet(false, true)) {
                this.eventBus.post(MessageFactory.create(MessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED, error));
            }
            
            Logger.error("GcmRegistrar", "fatal play services check status: %s", error);
            return true;
        }

        return false;
    }

    public final boolean waitBackoff(int attempt) {
        // The wait grows with the square of the attempt: attempt 1 waits 30000 ms, 2 waits 120000
        // ms, 14 waits 5880000 ms.
        long timeout = 30000L * attempt * attempt;

        if (timeout != 0L) {
            Logger.info("GcmRegistrar", "wait backoff timeout %d before next attempt %d", timeout, attempt);
            synchronized (this.lock) {
                try {
                    // wait releases the lock while sleeping; an interrupt returns true, which
                    // makes the caller stop retrying.
                    this.lock.wait(timeout);
                } catch (InterruptedException e) {
                    Logger.error("GcmRegistrar", "failed to wait for the next attempt");
                    return true;
                }
            }
        }

        return false;
    }
}
