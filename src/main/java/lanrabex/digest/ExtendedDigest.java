package lanrabex.digest;

/**
 * Adds the internal block length, which can differ from the output size.
 */
public interface ExtendedDigest extends Digest {
    /**
     * возвращает длину блока дайджеста
     *
     * @return длина блока в байтах
     */
    int getByteLength();
}
