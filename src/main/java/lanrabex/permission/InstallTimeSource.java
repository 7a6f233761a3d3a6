package lanrabex.permission;

/**
 * Where an install time comes from: the package manager, or the current time when it gives none.
 */
public enum InstallTimeSource {
    FIRST_INSTALL_TIME,
    /**
     * Chosen when the package manager reports an install time of zero or less.
     */
    DEFAULT_TIME
}
