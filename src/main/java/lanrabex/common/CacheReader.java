package lanrabex.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lanrabex.data.ApplicationEnvironment;
import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;

/**
 * Дисковый кеш в папке кеша окружения (NOTIFY_CACHE): одна запись на файл, имя файла - хеш ключа.
 * Запись видна только после commit.
 */
public final class CacheReader implements DiskCache {

    public final ApplicationEnvironment environment;

    public CacheReader(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    /**
     * A missing entry gives null rather than an exception.
     */
    @Nullable
    @Override
    public InputStream get(@NonNull String key) {
        try {
            return new FileInputStream(getFile(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Nullable
    @Override
    public CacheEditor put(@NonNull String key) {
        final File file = getFile(key);
        // Writes go to a sibling ".tmp" file, so readers of the key never see a half-written
        // entry.
        final File temp = new File(file.getPath() + ".tmp");
        final OutputStream stream;
        try {
            // If the temporary file cannot be opened, put returns null instead of throwing.
            stream = new FileOutputStream(temp);
        } catch (FileNotFoundException e) {
            Logger.error("CacheReader", "Failed to open cache entry", e);
            return null;
        }
        return new CacheEditor() {
            @Override
            public OutputStream getStream() {
                return stream;
            }

            @Nullable
            @Override
            public InputStream commit() {
                close();
                // The stream is closed before the rename. If the rename fails, only the temporary
                // file is removed, so an earlier entry for the key stays readable.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    return null;
                }
                // The committed entry is reopened for reading.
                return get(key);
            }

            @Override
            public void abort() {
                close();
                temp.delete();
            }

            private void close() {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.warn("CacheReader", "Failed to close cache entry: %s", e);
                }
            }
        };
    }

    /**
     * The hash of the key, not the key itself, is the file name.
     */
    private File getFile(String key) {
        return new File(environment.getCacheFolder(), AppUtils.hash(key));
    }
}
