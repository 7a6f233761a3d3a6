/*
 * Five named installation states for code elsewhere to store or compare.
 */
package lanrabex.data;

public enum InstallationState {
    UNKNOWN,
    NO_INSTALLATION,
    INITIALIZING,
    RESETTING,
    HAS_INSTALLATION
}
