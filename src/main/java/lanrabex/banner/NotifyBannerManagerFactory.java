package lanrabex.banner;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.CoreState;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;

import ru.pelraro.lanrabex.api.NotifyApiComponent;

/**
 * Dagger factory that builds a fresh NotifyBannerManager on every get(); scoping, if any, is
 * applied by whoever wraps this factory.
 */
public final class NotifyBannerManagerFactory implements Factory {
   public final Provider busProvider;
   public final Provider callbackProvider;
   public final Provider apiProvider;
   public final Provider settingsProvider;
   public final Provider analyticsProvider;
   public final Provider logConfigProvider;
   public final Provider storageProvider;
   public final Provider apiComponentProvider;

   @Override
   public final Object get() {
      MessageDispatcher bus = (MessageDispatcher)this.busProvider.get();
      // DoubleCheck.lazy defers each provider call until first use and caches the result, so these
      // four dependencies are created only when the manager needs them.
      Lazy callback = DoubleCheck.lazy(this.callbackProvider);
      Lazy api = DoubleCheck.lazy(this.apiProvider);
      Lazy settings = DoubleCheck.lazy(this.settingsProvider);
      Lazy analytics = DoubleCheck.lazy(this.analyticsProvider);
      // Bus, state, storage and component are resolved eagerly because the constructor uses them
      // directly.
      CoreState logConfig = (CoreState)this.logConfigProvider.get();
      KeyValueStore storage = (KeyValueStore)this.storageProvider.get();
      NotifyApiComponent apiComponent = (NotifyApiComponent)this.apiComponentProvider.get();
      return new NotifyBannerManager(bus, callback, api, settings, analytics, logConfig, storage, apiComponent);
   }

   public NotifyBannerManagerFactory(Provider busProvider, Provider callbackProvider, Provider apiProvider, Provider settingsProvider, Provider analyticsProvider, Provider logConfigProvider, Provider storageProvider, Provider apiComponentProvider) {
      this.busProvider = busProvider;
      this.callbackProvider = callbackProvider;
      this.apiProvider = apiProvider;
      this.settingsProvider = settingsProvider;
      this.analyticsProvider = analyticsProvider;
      this.logConfigProvider = logConfigProvider;
      this.storageProvider = storageProvider;
      this.apiComponentProvider = apiComponentProvider;
   }
}
