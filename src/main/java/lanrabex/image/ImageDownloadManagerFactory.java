/*
 * Dagger factory that assembles a new ImageDownloadManagerImpl on each get call from seven
 * providers, kept in constructor order. The request factory, message dispatcher, core and context
 * are fetched immediately and cast to their types. The other three are handed on as Lazy handles
 * that the manager resolves and casts itself.
 */
package lanrabex.image;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.api.ApiRequestFactory;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

public final class ImageDownloadManagerFactory implements Factory<ImageDownloadManagerImpl> {
    public final Provider requestSenderProvider;
    public final Provider requestFactoryProvider;
    public final Provider messageQueueProvider;
    public final Provider diskCacheProvider;
    public final Provider coreProvider;
    public final Provider contextProvider;
    public final Provider analyticsProvider;

    /**
     * Order must match the manager constructor: sender, request factory, queue, disk cache, core,
     * context, analytics. The providers are untyped, so a swap among the eagerly read ones fails
     * with ClassCastException in get, and a swap among the lazy ones fails only when the manager
     * first casts them.
     */
    public ImageDownloadManagerFactory(Provider requestSenderProvider, Provider requestFactoryProvider, Provider messageQueueProvider,
                                       Provider diskCacheProvider, Provider coreProvider, Provider contextProvider,
                                       Provider analyticsProvider) {
        this.requestSenderProvider = requestSenderProvider;
        this.requestFactoryProvider = requestFactoryProvider;
        this.messageQueueProvider = messageQueueProvider;
        this.diskCacheProvider = diskCacheProvider;
        this.coreProvider = coreProvider;
        this.contextProvider = contextProvider;
        this.analyticsProvider = analyticsProvider;
    }

    @Override
    public final ImageDownloadManagerImpl get() {
        // Request sender, disk cache and analytics are wrapped lazily so each is created at most
        // once on first use. The core is resolved eagerly because downloadImage checks its thread
        // on every call.
        return new ImageDownloadManagerImpl(DoubleCheck.lazy(this.requestSenderProvider),
                (ApiRequestFactory) this.requestFactoryProvider.get(), (MessageDispatcher) this.messageQueueProvider.get(),
                DoubleCheck.lazy(this.diskCacheProvider), (NotifyCore) this.coreProvider.get(),
                (Context) this.contextProvider.get(), DoubleCheck.lazy(this.analyticsProvider));
    }
}
