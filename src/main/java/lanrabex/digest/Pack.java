package lanrabex.digest;

/**
 * <p>Упаковка int в байты в порядке BigEndian.
 * <p/>
 * <p>Старший байт записывается первым, то есть 0xAABBCCDD будет записано как
 * <code>AA, BB, CC, DD</code>.
 */
public abstract class Pack {
    /**
     * Writes four bytes at offset through offset + 3, so the array needs room for all of them.
     */
    public static void writeIntBigEndian(byte[] buffer, int value, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[++offset] = (byte) (value >>> 16);
        buffer[++offset] = (byte) (value >>> 8);
        buffer[++offset] = (byte) value;
    }
}
