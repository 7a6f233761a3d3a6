package lanrabex.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;

/**
 * Installation ids, one per application id, kept in the NOTIFY_INSTALLATION file. Writing the
 * first id creates the file, which marks the SDK as installed.
 */
public abstract class InstallationIds {

    /**
     * The ids read from or written to the file; read again when the file is gone.
     */
    private static Properties installationIds;

    /**
     * Returns the installation id of the application id, created on the first call and kept from
     * then on.
     */
    public static synchronized String getInstallationId(Context context, String appId) {
        // Resolved once and shared through NotifyInstallation, so every later call uses the same
        // file.
        if (NotifyInstallation.installationFile == null) {
            NotifyInstallation.installationFile = new File(AppUtils.getInternalDir(context), "NOTIFY_INSTALLATION");
        }
        final File file = NotifyInstallation.installationFile;
        // A deleted file drops the cached ids, so a new id is made and the file written again.
        if (installationIds == null || !file.exists()) {
            installationIds = new Properties();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    installationIds.load(in);
                } catch (IOException e) {
                    Logger.error("InstallationState", "Failed to read installation", e);
                }
            }
        }

        // String.valueOf turns a null appId into the key "null".
        final String key = String.valueOf(appId);
        String id = installationIds.getProperty(key);
        if (id == null) {
            id = UUID.randomUUID().toString();
            installationIds.setProperty(key, id);
            // Rewrites the whole file with every id. After a failed write the id lives in memory
            // only, and the next call replaces it while the file is missing.
            try (OutputStream out = new FileOutputStream(file)) {
                installationIds.store(out, null);
            } catch (IOException e) {
                Logger.error("InstallationState", "Failed to write installation", e);
            }
        }
        return id;
    }
}
