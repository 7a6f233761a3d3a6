/*
 * Declares a single no-argument initialize hook for components to implement.
 */
package lanrabex.component;

public interface Initializable {
    void initialize();
}
