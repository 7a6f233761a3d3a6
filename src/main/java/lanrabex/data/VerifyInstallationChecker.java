/*
 * Holds one shared FileStateChecker, created when the class is loaded.
 */
package lanrabex.data;

public abstract class VerifyInstallationChecker {
    public static final FileStateChecker instance = new FileStateChecker();
}
