/*
 * Buffers input bytes into 4-byte words for a subclass: each full word goes to processBlock, while
 * byteCount tracks every byte fed in so the subclass can encode the message length when finishing.
 * Partial words wait in buffer between calls.
 */
package lanrabex.digest;

/**
 * Базовый класс блочного дайджеста: накапливает входные байты
 * по 32-битным словам и передаёт их в processBlock.
 */
public abstract class BlockDigest implements ExtendedDigest, Memoable {
    // нужно создать буффер байта для последней 32 битной части
    public final byte[] buffer = new byte[4];
    /**
     * Bytes held in buffer, 0 to 3 between calls.
     */
    public int bufferOffset;
    public long byteCount;

    public BlockDigest() {
        this.bufferOffset = 0;
    }

    public BlockDigest(BlockDigest toCopy) {
        copyFrom(toCopy);
    }

    // обновление одним байтом
    public void update(byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }

        byteCount++;
    }

    public void update(byte[] in, int inOff, int len) {
        // A negative len counts as zero, so nothing is read or counted.
        int length = Math.max(0, len);

        //обновляем дайджест используя остаточный буфер
        int offset = 0;
        if (bufferOffset != 0) {
            while ((offset < length) && (bufferOffset != 4))
                buffer[bufferOffset++] = in[inOff + (offset++)];

            if (bufferOffset == 4) {
                processBlock(this.buffer, 0);

                bufferOffset = 0;
            }
        }

        // Rounds the bytes left down to a multiple of 4 so whole words go straight from the input.
        // Example: bufferOffset 2, len 11: two bytes finish the buffered word, the other 9 round
        // down to 8 for two words, and 1 byte is buffered.
        final int limit = ((length - offset) & -4) + offset;
        for (; offset < limit; offset += 4)
            processBlock(in, inOff + offset);

        while (offset < length)
            buffer[bufferOffset++] = in[inOff + (offset++)];

        // учитываем все переданные байты
        byteCount += length;
    }

    public void reset() {
        byteCount = 0;

        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;
    }

    public abstract void processBlock(byte[] in, int inOff);

    public final int getByteLength() {
        return 64;
    }

    public final void copyFrom(BlockDigest toCopy) {
        byte[] toCopyBufffer = toCopy.buffer;
        System.arraycopy(toCopyBufffer, 0, buffer, 0, toCopyBufffer.length);

        this.bufferOffset = toCopy.bufferOffset;
        this.byteCount = toCopy.byteCount;
    }
}
