package lanrabex.data;

import java.io.File;

/**
 * Tells whether a marker file is present.
 */
public class FileStateChecker {

    /**
     * Asks the file system on every call; nothing is cached here.
     */
    public boolean exists(File file) {
        return file.exists();
    }
}
