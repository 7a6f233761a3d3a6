package lanrabex.permission;

/**
 * The application's install time and where it was taken from.
 */
public final class InstallTimeInfo {

    public final InstallTimeSource source;
    /**
     * Epoch milliseconds for FIRST_INSTALL_TIME; otherwise the current time the caller passed.
     */
    public final long time;

    public InstallTimeInfo(InstallTimeSource source, long time) {
        this.source = source;
        this.time = time;
    }
}
