/*
 * Declares an empty abstract base type with no fields or methods.
 */
package lanrabex.component;

public abstract class EmptyBase {
}
