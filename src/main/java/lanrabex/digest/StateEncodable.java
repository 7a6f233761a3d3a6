package lanrabex.digest;

/**
 * Кодирует текущее состояние дайджеста в массив байтов.
 */
public interface StateEncodable {
    /**
     * The layout of the returned bytes is defined by each implementation.
     */
    byte[] getEncodedState();
}
