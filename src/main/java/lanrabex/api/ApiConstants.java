/*
 * Declares an empty final class with no members or constants.
 */
package lanrabex.api;

public final class ApiConstants {}
