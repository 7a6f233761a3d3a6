package lanrabex.data;

public abstract class SettingsHolder {
    /**
     * One shared instance, created when the class loads.
     */
    public static final FileStateChecker instance = new FileStateChecker();
}
