package lanrabex.common;

import android.content.Context;

import dagger.Lazy;

import lanrabex.data.InstallationIds;
import lanrabex.data.InstanceData;
import lanrabex.events.AppConfig;

/**
 * Провайдер id канала.
 */
public final class ChannelIdProvider extends InstanceData {
    public Lazy channelSource;

    public ChannelIdProvider(Context context, Lazy installationStateProvider) {
        super(context, installationStateProvider);
    }

    @Override
    public final String getId() {
        // The application id from the config keys the installation id, so different ids give
        // different installation ids.
        AppConfig appConfig = (AppConfig) channelSource.get();
        appConfig.getApplicationId();
        return InstallationIds.getInstallationId(context, appConfig.applicationId);
    }
}
