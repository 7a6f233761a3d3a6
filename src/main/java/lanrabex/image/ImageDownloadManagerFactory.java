package lanrabex.image;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.api.ApiRequestFactory;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

public final class ImageDownloadManagerFactory implements Factory<ImageDownloadManagerImpl> {
    public final Provider cacheProvider;
    public final Provider settingsProvider;
    public final Provider messageQueueProvider;
    public final Provider loaderProvider;
    public final Provider dispatcherProvider;
    public final Provider contextProvider;
    public final Provider analyticsProvider;

    public ImageDownloadManagerFactory(Provider cacheProvider, Provider settingsProvider, Provider messageQueueProvider,
                                       Provider loaderProvider, Provider dispatcherProvider, Provider contextProvider,
                                       Provider analyticsProvider) {
        this.cacheProvider = cacheProvider;
        this.settingsProvider = settingsProvider;
        this.messageQueueProvider = messageQueueProvider;
        this.loaderProvider = loaderProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.contextProvider = contextProvider;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public final ImageDownloadManagerImpl get() {
        // Cache, loader and analytics are wrapped lazily so each is created at most once on first
        // use.
        Lazy cacheProvider = DoubleCheck.lazy(this.cacheProvider);
        ApiRequestFactory settingsProvider = (ApiRequestFactory) this.settingsProvider.get();
        MessageDispatcher messageQueue = (MessageDispatcher) this.messageQueueProvider.get();
        Lazy loaderProvider = DoubleCheck.lazy(this.loaderProvider);
        // The dispatcher provider is resolved eagerly because downloadImage checks its thread on
        // every call.
        NotifyCore dispatcherProvider = (NotifyCore) this.dispatcherProvider.get();
        Context contextProvider = (Context) this.contextProvider.get();
        Provider analyticsProvider = this.analyticsProvider;
        // The argument order must match the constructor: loader, settings, queue, disk cache,
        // dispatcher, context, analytics.
        return new ImageDownloadManagerImpl(cacheProvider, settingsProvider, messageQueue, loaderProvider,
                dispatcherProvider, contextProvider, DoubleCheck.lazy(analyticsProvider));
    }
}
