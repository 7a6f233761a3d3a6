package lanrabex.component;

import androidx.annotation.Nullable;

public abstract class NullChecks {
    // Fails when a dependency that is expected to be absent is present
    public static <T> void requireNull(@Nullable T value) {
        if (value != null) {
            // The exception type is ClassCastException, not NullPointerException.
            throw new ClassCastException();
        }
    }
}
