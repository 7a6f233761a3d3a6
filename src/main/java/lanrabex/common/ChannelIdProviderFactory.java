package lanrabex.common;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.AppConfigFactory;

/**
 * Фабрика для провайдера id канала.
 */
public final class ChannelIdProviderFactory implements Factory {
    public final Provider contextProvider;
    public final Provider lazyProvider;
    public final Provider channelSourceProvider;

    public ChannelIdProviderFactory(Provider contextProvider, Provider lazyProvider, AppConfigFactory channelSourceProvider) {
        this.contextProvider = contextProvider;
        this.lazyProvider = lazyProvider;
        this.channelSourceProvider = channelSourceProvider;
    }

    @Override
    public final Object get() {
        // The context is fetched right away, while both other dependencies stay lazy until first
        // use.
        Context context = (Context) contextProvider.get();
        // DoubleCheck makes the installation state resolve at most once and then reuse that
        // instance.
        Lazy lazy = DoubleCheck.lazy(lazyProvider);
        ChannelIdProvider channelIdProvider = new ChannelIdProvider(context, lazy);
        // The channel source is assigned after construction, so getId must not be called before
        // this line runs.
        channelIdProvider.channelSource = DoubleCheck.lazy(channelSourceProvider);
        return channelIdProvider;
    }
}
