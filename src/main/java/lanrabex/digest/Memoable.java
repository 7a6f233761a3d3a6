/*
 * Lets a digest save its state as a copy and later restore it.
 */
package lanrabex.digest;

public interface Memoable {
    Memoable copy();

    void reset(Memoable copy);
}
