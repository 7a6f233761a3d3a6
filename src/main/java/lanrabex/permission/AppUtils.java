package lanrabex.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;

import lanrabex.digest.SHA256Digest;

/**
 * Helpers for the application's package data, permissions, bundles and hashes.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * SHA-256 of the UTF-8 bytes of the value, as lowercase hex.
     */
    public static String hash(String value) {
        final SHA256Digest digest = new SHA256Digest();
        // A null value throws here.
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        final byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        final StringBuilder hex = new StringBuilder(out.length * 2);
        for (byte b : out) {
            // Masking after the shift drops the sign bits of negative bytes. For example, byte -1
            // gives "ff" and byte 10 gives "0a", so every byte yields two digits and the result is
            // 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Describes the entries of the bundle for the log, as {key=value, ...}.
     */
    public static String bundleToString(Bundle bundle) {
        // A null bundle gives the text "null" rather than throwing.
        if (bundle == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // Any length past the opening brace means an entry is already written.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }

    public static String describe(Bundle bundle) {
        return bundleToString(bundle);
    }

    public static int compare(long first, long second) {
        // Long.compare avoids the overflow of subtracting; compare(Long.MIN_VALUE, 1) stays
        // negative.
        return Long.compare(first, second);
    }

    /**
     * The version code of the application.
     */
    public static int getAppVersion(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * The time the application was first installed, or the current time when the package manager
     * does not give it.
     */
    public static InstallTimeInfo getInstallTimeInfo(Context context, long currentTime) {
        final long firstInstallTime = getPackageInfo(context).firstInstallTime;
        // An install time of zero or less counts as not given.
        return firstInstallTime > 0
                ? new InstallTimeInfo(InstallTimeSource.FIRST_INSTALL_TIME, firstInstallTime)
                : new InstallTimeInfo(InstallTimeSource.DEFAULT_TIME, currentTime);
    }

    /**
     * The application's private files directory.
     */
    public static File getInternalDir(Context context) {
        return context.getFilesDir();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isTablet(Context context) {
        // Both large and xlarge screen sizes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The application's own package is always installed, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
