/*
 * Supplies the installation id for this environment: getId reads the application id from the
 * lazily provided AppConfig and passes it, with the context, to InstallationIds.
 */
package lanrabex.common;

import android.content.Context;

import dagger.Lazy;

import lanrabex.data.InstallationIds;
import lanrabex.data.InstanceData;
import lanrabex.events.AppConfig;

/**
 * Окружение приложения с id установки.
 */
public final class ApplicationEnvironmentImpl extends InstanceData {
    /**
     * Not set by the constructor; it must be assigned before getId runs, or getId throws
     * NullPointerException.
     */
    public Lazy appConfigProvider;

    public ApplicationEnvironmentImpl(Context context, Lazy lazyDataStore) {
        super(context, lazyDataStore);
    }

    @Override
    public final String getId() {
        AppConfig appConfig = (AppConfig) appConfigProvider.get();
        appConfig.getApplicationId();
        return InstallationIds.getInstallationId(context, appConfig.applicationId);
    }
}
