/*
 * Outcomes of a validation: OK, a missing background or foreground requirement, an invalid time,
 * or UNKNOWN.
 */
package lanrabex.common;

public enum ValidationResult {
    OK,
    REQUIRED_BACKGROUND,
    REQUIRED_FOREGROUND,
    BACKGROUND_TIME_INVALID,
    FOREGROUND_TIME_INVALID,
    UNKNOWN
}
