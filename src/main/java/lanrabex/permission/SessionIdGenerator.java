package lanrabex.permission;

import java.util.UUID;

/**
 * Generates a new random id for each session.
 */
public class SessionIdGenerator {

    public String generateId() {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
