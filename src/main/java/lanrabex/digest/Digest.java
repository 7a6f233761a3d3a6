/*
 * Declares a hash that takes bytes, writes its result and can start over.
 */
package lanrabex.digest;

public interface Digest {
    String getAlgorithmName();

    int getDigestSize();

    void update(byte b);

    void update(byte[] in, int inOff, int len);

    int doFinal(byte[] out, int outOff);

    void reset();
}
