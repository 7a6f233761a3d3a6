/*
 * PlatformManager for when no platform is present. It reports the name unknown and no
 * availability, returns null for the advertising ID, the ID and the status, and ignores enable,
 * token and delete requests.
 */
package lanrabex.component;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.PlatformManager.OnResultListener;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

public final class NullPlatformManager implements PlatformManager {
    public NullPlatformManager() {}

    @NonNull
    @Override
    public final String getName() {
        return "unknown";
    }

    @Override
    public final boolean isPlatformAvailable(@NonNull Context context) {
        return false;
    }

    @Override
    public final void enable(@NonNull Context context) {

    }

    @Nullable
    @Override
    public final String getAdvertisingId(@NonNull Context context) {
        return null;
    }

    @Nullable
    public final String getId(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public final String getStatus(@NonNull Context context) {
        return null;
    }

    @Override
    public final void getToken(@NonNull Context context, @NonNull String senderId, @NonNull OnResultListener listener) {

    }

    @Override
    public final void deleteToken(@NonNull Context context) {

    }

    @Nullable
    @Override
    public final PlatformInstallReferrerClient getInstallReferrerClient() {
        // Returns a non-null client whose lambda does nothing, so callers need no null check, but
        // its listener never fires.
        return (context, listener) -> {};
    }
}
