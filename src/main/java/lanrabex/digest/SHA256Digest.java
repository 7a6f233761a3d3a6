/*
 * Computes SHA-256 one big-endian 32-bit word at a time: BlockDigest hands each word to
 * processBlock, which fills the first 16 schedule slots and calls compress once all 16 are in.
 * compress expands the schedule, runs 64 rounds, adds the result into hash0 to hash7 and clears
 * the words for the next block. doFinal pads, appends the bit length, writes 32 bytes and resets;
 * copy, reset(Memoable) and getEncodedState snapshot the whole state.
 */
package lanrabex.digest;

/**
 * Реализация алгоритма SHA-256.
 */
public final class SHA256Digest extends BlockDigest implements StateEncodable {
    /**
     * The 64 fixed SHA-256 round constants, one added in each round of compress.
     */
    public static final int[] ROUND_CONSTANTS;

    static {
        ROUND_CONSTANTS = new int[64];
        ROUND_CONSTANTS[0] = 1116352408; // 0x428a2f98
        ROUND_CONSTANTS[1] = 1899447441; // 0x71374491
        ROUND_CONSTANTS[2] = -1245643825; // 0xb5c0fbcf
        ROUND_CONSTANTS[3] = -373957723; // 0xe9b5dba5
        ROUND_CONSTANTS[4] = 961987163; // 0x3956c25b
        ROUND_CONSTANTS[5] = 1508970993; // 0x59f111f1
        ROUND_CONSTANTS[6] = -1841331548; // 0x923f82a4
        ROUND_CONSTANTS[7] = -1424204075; // 0xab1c5ed5
        ROUND_CONSTANTS[8] = -670586216; // 0xd807aa98
        ROUND_CONSTANTS[9] = 310598401; // 0x12835b01
        ROUND_CONSTANTS[10] = 607225278; // 0x243185be
        ROUND_CONSTANTS[11] = 1426881987; // 0x550c7dc3
        ROUND_CONSTANTS[12] = 1925078388; // 0x72be5d74
        ROUND_CONSTANTS[13] = -2132889090; // 0x80deb1fe
        ROUND_CONSTANTS[14] = -1680079193; // 0x9bdc06a7
        ROUND_CONSTANTS[15] = -1046744716; // 0xc19bf174
        ROUND_CONSTANTS[16] = -459576895; // 0xe49b69c1
        ROUND_CONSTANTS[17] = -272742522; // 0xefbe4786
        ROUND_CONSTANTS[18] = 264347078; // 0x0fc19dc6
        ROUND_CONSTANTS[19] = 604807628; // 0x240ca1cc
        ROUND_CONSTANTS[20] = 770255983; // 0x2de92c6f
        ROUND_CONSTANTS[21] = 1249150122; // 0x4a7484aa
        ROUND_CONSTANTS[22] = 1555081692; // 0x5cb0a9dc
        ROUND_CONSTANTS[23] = 1996064986; // 0x76f988da
        ROUND_CONSTANTS[24] = -1740746414; // 0x983e5152
        ROUND_CONSTANTS[25] = -1473132947; // 0xa831c66d
        ROUND_CONSTANTS[26] = -1341970488; // 0xb00327c8
        ROUND_CONSTANTS[27] = -1084653625; // 0xbf597fc7
        ROUND_CONSTANTS[28] = -958395405; // 0xc6e00bf3
        ROUND_CONSTANTS[29] = -710438585; // 0xd5a79147
        ROUND_CONSTANTS[30] = 113926993; // 0x06ca6351
        ROUND_CONSTANTS[31] = 338241895; // 0x14292967
        ROUND_CONSTANTS[32] = 666307205; // 0x27b70a85
        ROUND_CONSTANTS[33] = 773529912; // 0x2e1b2138
        ROUND_CONSTANTS[34] = 1294757372; // 0x4d2c6dfc
        ROUND_CONSTANTS[35] = 1396182291; // 0x53380d13
        ROUND_CONSTANTS[36] = 1695183700; // 0x650a7354
        ROUND_CONSTANTS[37] = 1986661051; // 0x766a0abb
        ROUND_CONSTANTS[38] = -2117940946; // 0x81c2c92e
        ROUND_CONSTANTS[39] = -1838011259; // 0x92722c85
        ROUND_CONSTANTS[40] = -1564481375; // 0xa2bfe8a1
        ROUND_CONSTANTS[41] = -1474664885; // 0xa81a664b
        ROUND_CONSTANTS[42] = -1035236496; // 0xc24b8b70
        ROUND_CONSTANTS[43] = -949202525; // 0xc76c51a3
        ROUND_CONSTANTS[44] = -778901479; // 0xd192e819
        ROUND_CONSTANTS[45] = -694614492; // 0xd6990624
        ROUND_CONSTANTS[46] = -200395387; // 0xf40e3585
        ROUND_CONSTANTS[47] = 275423344; // 0x106aa070
        ROUND_CONSTANTS[48] = 430227734; // 0x19a4c116
        ROUND_CONSTANTS[49] = 506948616; // 0x1e376c08
        ROUND_CONSTANTS[50] = 659060556; // 0x2748774c
        ROUND_CONSTANTS[51] = 883997877; // 0x34b0bcb5
        ROUND_CONSTANTS[52] = 958139571; // 0x391c0cb3
        ROUND_CONSTANTS[53] = 1322822218; // 0x4ed8aa4a
        ROUND_CONSTANTS[54] = 1537002063; // 0x5b9cca4f
        ROUND_CONSTANTS[55] = 1747873779; // 0x682e6ff3
        ROUND_CONSTANTS[56] = 1955562222; // 0x748f82ee
        ROUND_CONSTANTS[57] = 2024104815; // 0x78a5636f
        ROUND_CONSTANTS[58] = -2067236844; // 0x84c87814
        ROUND_CONSTANTS[59] = -1933114872; // 0x8cc70208
        ROUND_CONSTANTS[60] = -1866530822; // 0x90befffa
        ROUND_CONSTANTS[61] = -1538233109; // 0xa4506ceb
        ROUND_CONSTANTS[62] = -1090935817; // 0xbef9a3f7
        ROUND_CONSTANTS[63] = -965641998; // 0xc67178f2
    }

    /**
     * Slots 0 to 15 take the block's words; compress fills 16 to 63 from them.
     */
    public final int[] schedule = new int[64];
    public int hash0, hash1, hash2, hash3, hash4, hash5, hash6, hash7;
    /**
     * Words of the current block already stored, 0 to 15 between calls.
     */
    public int wordCount;

    /**
     * Создает новый дайджест пустой строки.
     */
    public SHA256Digest() {
        reset();
    }

    /**
     * Создает новое значение дайджеста, скопированное из другого дайджеста.
     *
     * @param toCopy дайджест, из которого будет сделана копия.
     */
    public SHA256Digest(SHA256Digest toCopy) {
        super(toCopy);

        copyFrom(toCopy);
    }

    public static int ch(int x, int y, int z) {
        // For each bit, takes y where x is 1 and z where x is 0.
        return (x & y) ^ ((~x) & z);
    }

    public static int maj(int x, int y, int z) {
        // Each result bit is the value held by at least two of the three inputs.
        return (x & y) ^ (x & z) ^ (y & z);
    }

    public static int bigSigma0(int x) {
        // Each (x << n) | (x >>> 32 - n) pair is a right rotation; here by 2, 13 and 22 bits.
        return ((x << 30) | (x >>> 2)) ^ ((x << 19) | (x >>> 13)) ^ ((x << 10) | (x >>> 22));
    }

    public static int bigSigma1(int x) {
        // Right rotations by 6, 11 and 25 bits, XORed together.
        return ((x << 26) | (x >>> 6)) ^ ((x << 21) | (x >>> 11)) ^ ((x << 7) | (x >>> 25));
    }

    public String getAlgorithmName() {
        return "SHA-256";
    }

    public int getDigestSize() {
        // 256 bits shifted right by 3 is 32 bytes.
        return 256 >> 3;
    }

    @Override
    public final void processBlock(byte[] in, int inOff) {
        // The top byte needs no mask, since shifting left by 24 drops its sign-extended bits.
        final int v = ((in[inOff]) << 24) | ((in[++inOff] & 0xff) << 16)  //
                | ((in[++inOff] & 0xff) << 8) | ((in[++inOff] & 0xff));

        this.schedule[wordCount] = v;
        this.wordCount++;
        // A full 16-word block is compressed at once, which also sets wordCount back to 0.
        if (wordCount == 16)
            compress();
    }

    public int doFinal(byte[] out, int outOff) {
        // длина сообщения в битах
        final long bitLength = byteCount << 3;

        //обновляем дайджест, добавляя дополнительные байты.
        update((byte) 128);
        // The padding bytes also raise byteCount, which is why the bit length was taken before the
        // 0x80 byte; zero bytes then finish the current word.
        while (bufferOffset != 0)
            update((byte) 0);
        // Words 14 and 15 must hold the length, so with 15 words filled that block is compressed
        // first and the length goes into an otherwise zero block. Example: 56 bytes make 14 words,
        // 0x80 plus three zeros make the 15th, so two blocks are compressed; for 3 bytes, 0x80
        // completes word 0 and one block with 24 in schedule[15] is compressed.
        if (wordCount > 14)
            compress();

        this.schedule[14] = (int) (bitLength >>> 32);
        this.schedule[15] = (int) (bitLength & 0xffffffffL);
        compress();

        Pack.writeIntBigEndian(out, hash0, outOff);
        Pack.writeIntBigEndian(out, hash1, outOff + 4);
        Pack.writeIntBigEndian(out, hash2, outOff + 8);
        Pack.writeIntBigEndian(out, hash3, outOff + 12);
        Pack.writeIntBigEndian(out, hash4, outOff + 16);
        Pack.writeIntBigEndian(out, hash5, outOff + 20);
        Pack.writeIntBigEndian(out, hash6, outOff + 24);
        Pack.writeIntBigEndian(out, hash7, outOff + 28);

        // A second doFinal without new input gives the hash of an empty message.
        reset();

        // Bytes written, matching getDigestSize.
        return 32;
    }

    @Override
    public void reset() {
        // The superclass clears the buffer and byte count; the eight values below are the SHA-256
        // initial hash words.
        super.reset();

        hash0 = 1779033703; // 0x6a09e667
        hash1 = -1150833019; // 0xbb67ae85
        hash2 = 1013904242; // 0x3c6ef372
        hash3 = -1521486534; // 0xa54ff53a
        hash4 = 1359893119; // 0x510e527f
        hash5 = -1694144372; // 0x9b05688c
        hash6 = 528734635; // 0x1f83d9ab
        hash7 = 1541459225; // 0x5be0cd19

        wordCount = 0;
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    public void compress() {
        //расширяем 16 слов блока до 64 слов расписания.
        for (int i = 16; i <= 63; ++i) {
            // s1 rotates right by 17 and 19 and shifts by 10, s0 rotates by 7 and 18 and shifts by
            // 3; each new word sums them with the words 7 and 16 places back.
            final int i2 = schedule[i - 2];
            final int s1 = ((i2 << 15) | (i2 >>> 17)) ^ ((i2 << 13) | (i2 >>> 19)) ^ (i2 >>> 10);
            final int i1 = schedule[i - 15];
            final int s0 = ((i1 << 25) | (i1 >>> 7)) ^ ((i1 << 14) | (i1 >>> 18)) ^ (i1 >>> 3);
            schedule[i] = s1 + schedule[i - 7] + s0 + schedule[i - 16];
        }

        // копируем восемь значений хеша в переменные
        int a = hash0;
        int b = hash1;
        int c = hash2;
        int d = hash3;
        int e = hash4;
        int f = hash5;
        int g = hash6;
        int h = hash7;
        int t1, t2;

        // Eight passes of eight rounds give 64; rather than shifting a to h each round, each round
        // writes a different variable, so after eight rounds the names line up again. wi runs from
        // 0 to 63 across all passes.
        for (int i = 0, wi = 0; i < 8; ++i) {
            t1 = h + bigSigma1(e) + ch(e, f, g) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(a) + maj(a, b, c);
            d += t1;
            h = t1 + t2;

            t1 = g + bigSigma1(d) + ch(d, e, f) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(h) + maj(h, a, b);
            c += t1;
            g = t1 + t2;

            t1 = f + bigSigma1(c) + ch(c, d, e) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(g) + maj(g, h, a);
            b += t1;
            f = t1 + t2;

            t1 = e + bigSigma1(b) + ch(b, c, d) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(f) + maj(f, g, h);
            a += t1;
            e = t1 + t2;

            t1 = d + bigSigma1(a) + ch(a, b, c) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(e) + maj(e, f, g);
            h += t1;
            d = t1 + t2;

            t1 = c + bigSigma1(h) + ch(h, a, b) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(d) + maj(d, e, f);
            g += t1;
            c = t1 + t2;

            t1 = b + bigSigma1(g) + ch(g, h, a) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(c) + maj(c, d, e);
            f += t1;
            b = t1 + t2;

            t1 = a + bigSigma1(f) + ch(f, g, h) + ROUND_CONSTANTS[wi] + schedule[wi++];
            t2 = bigSigma0(b) + maj(b, c, d);
            e += t1;
            a = t1 + t2;
        }

        // Adds the block's result into the running hash; int overflow gives the sums mod 2^32.
        hash0 += a;
        hash1 += b;
        hash2 += c;
        hash3 += d;
        hash4 += e;
        hash5 += f;
        hash6 += g;
        hash7 += h;

        // сбрасываем слова блока для следующего блока
        wordCount = 0;
        // Clearing slots 0 to 15 lets doFinal rely on zeros in any word it doesn't write.
        for (int i = 0; i < 16; ++i) {
            schedule[i] = 0;
        }
    }

    /**
     * The copy constructor copies buffer, counters, hash words and schedule into the new object's
     * own arrays, so the copy changes independently.
     */
    public Memoable copy() {
        return new SHA256Digest(this);
    }

    public void reset(Memoable other) {
        // Throws ClassCastException for any Memoable that isn't a SHA256Digest.
        SHA256Digest t = (SHA256Digest) other;
        copyFrom(t);
    }

    public final void copyFrom(SHA256Digest other) {
        // Copies buffer, offset and byte count before the SHA-256 fields.
        super.copyFrom(other);

        hash0 = other.hash0;
        hash1 = other.hash1;
        hash2 = other.hash2;
        hash3 = other.hash3;
        hash4 = other.hash4;
        hash5 = other.hash5;
        hash6 = other.hash6;
        hash7 = other.hash7;

        final int[] t = other.schedule;
        System.arraycopy(t, 0, this.schedule, 0, t.length);

        this.wordCount = other.wordCount;
    }

    public byte[] getEncodedState() {
        // Layout: bytes 0 to 3 hold the buffered bytes, 4 the bufferOffset, 8 to 15 the byteCount
        // high then low half, 16 to 47 hash0 to hash7, 48 wordCount, and from 52 each stored
        // schedule word. Example: wordCount 3 gives 3 * 4 + 52 = 64 bytes.
        final byte[] stateCopy = new byte[wordCount * 4 + 52];
        // Only the live buffer bytes are copied; the rest of bytes 0 to 3 stay zero.
        System.arraycopy(buffer, 0, stateCopy, 0, bufferOffset);

        Pack.writeIntBigEndian(stateCopy, bufferOffset, 4);
        final long byteCount = this.byteCount;
        Pack.writeIntBigEndian(stateCopy, (int) (byteCount >>> 32), 8);
        Pack.writeIntBigEndian(stateCopy, (int) (byteCount & 0xffffffffL), 12);

        Pack.writeIntBigEndian(stateCopy, hash0, 16);
        Pack.writeIntBigEndian(stateCopy, hash1, 20);
        Pack.writeIntBigEndian(stateCopy, hash2, 24);
        Pack.writeIntBigEndian(stateCopy, hash3, 28);
        Pack.writeIntBigEndian(stateCopy, hash4, 32);
        Pack.writeIntBigEndian(stateCopy, hash5, 36);
        Pack.writeIntBigEndian(stateCopy, hash6, 40);
        Pack.writeIntBigEndian(stateCopy, hash7, 44);
        Pack.writeIntBigEndian(stateCopy, wordCount, 48);

        for (int i = 0; i != wordCount; i++) {
            Pack.writeIntBigEndian(stateCopy, schedule[i], 52 + (i * 4));
        }

        return stateCopy;
    }
}
