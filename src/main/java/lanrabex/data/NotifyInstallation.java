package lanrabex.data;

import java.io.File;

/**
 * The NOTIFY_INSTALLATION marker file in the internal directory, written with the installation id;
 * its presence means the SDK is installed.
 */
public abstract class NotifyInstallation {

    /**
     * Shared checker for the marker file; it holds no state of its own.
     */
    public static final FileStateChecker fileChecker = new FileStateChecker();
    /**
     * Set on first use.
     */
    public static volatile File installationFile;
}
