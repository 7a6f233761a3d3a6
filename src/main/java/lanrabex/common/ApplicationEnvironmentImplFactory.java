package lanrabex.common;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.AppConfigFactory;

/**
 * Фабрика окружения приложения.
 */
public final class ApplicationEnvironmentImplFactory implements Factory {
    public final Provider contextProvider;
    public final Provider dataStoreProvider;
    public final Provider appConfigProvider;

    /**
     * This slot takes an AppConfigFactory, which builds a new AppConfig per call. The
     * DoubleCheck.lazy wrapper in get keeps one per environment.
     */
    public ApplicationEnvironmentImplFactory(Provider contextProvider, Provider dataStoreProvider, AppConfigFactory appConfigProvider) {
        this.contextProvider = contextProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.appConfigProvider = appConfigProvider;
    }

    @Override
    public final Object get() {
        // The context is fetched right away, while both other dependencies stay lazy until first
        // use.
        Context context = (Context) contextProvider.get();
        // DoubleCheck makes the data store resolve at most once and then reuse that
        // instance.
        Lazy lazy = DoubleCheck.lazy(dataStoreProvider);
        ApplicationEnvironmentImpl environment = new ApplicationEnvironmentImpl(context, lazy);
        // The app config is assigned after construction, so getId must not be called before
        // this line runs.
        environment.appConfigProvider = DoubleCheck.lazy(appConfigProvider);
        return environment;
    }
}
