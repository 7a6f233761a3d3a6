package lanrabex.permission;

/**
 * Whether a scheduled job runs once or repeats.
 */
public enum JobType {
    ONCE,
    PERIODIC
}
