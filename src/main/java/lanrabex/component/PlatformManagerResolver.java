/*
 * Looks up a PlatformManager by class name through reflection by calling a static no-argument
 * getInstance method. It also keeps a shared list of registered platforms.
 */
package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.api.PlatformManager;

public abstract class PlatformManagerResolver {
    /**
     * Raw list of the managers found by class name, built once per process by NotifyComponent.
     */
    public static volatile ArrayList registeredPlatforms;

    @Nullable
    public static PlatformManager resolve(@NonNull String className) {
        try {
            // A missing class or method, an access failure or an exception inside getInstance is
            // logged and gives null. A result of another type throws ClassCastException instead.
            return (PlatformManager) Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException reflectException) {
            reflectException.printStackTrace();
            Logger.debug("PlatformManagerResolver", "Get " + className + " failed", reflectException);
        }
        return null;
    }
}
