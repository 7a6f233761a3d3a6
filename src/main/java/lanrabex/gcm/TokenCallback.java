/*
 * Relays the result of an asynchronous token request into one-element arrays shared with the
 * waiting registrar. Each callback writes its slot before counting down the latch, so the thread
 * returning from await sees the stored token or exception.
 */
package lanrabex.gcm;

import java.util.concurrent.CountDownLatch;

import ru.pelraro.lanrabex.api.PlatformManager;

public final class TokenCallback implements PlatformManager.OnResultListener<String> {
    public final String[] tokenHolder;
    public final CountDownLatch latch;
    public final Exception[] errorHolder;

    public TokenCallback(String[] tokenHolder, CountDownLatch latch, Exception[] errorHolder) {
        this.tokenHolder = tokenHolder;
        this.latch = latch;
        this.errorHolder = errorHolder;
    }

    @Override
    public void onFailed(Exception e) {
        errorHolder[0] = e;
        latch.countDown();
    }

    @Override
    public void onSuccess(String s) {
        tokenHolder[0] = s;
        latch.countDown();
    }
}
