/*
 * Builds a NotifyBannerManager for Dagger each time get() is called. The dispatcher, core state,
 * storage and API component are resolved immediately. The request sender, API, settings and
 * analytics providers are wrapped in DoubleCheck.lazy, so each new manager resolves them on first
 * use and reuses them after that.
 */
package lanrabex.banner;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.CoreState;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;

import ru.pelraro.lanrabex.api.NotifyApiComponent;

public final class NotifyBannerManagerFactory implements Factory {
   public final Provider busProvider;
   public final Provider requestSenderProvider;
   public final Provider apiProvider;
   public final Provider settingsProvider;
   public final Provider analyticsProvider;
   public final Provider coreStateProvider;
   public final Provider storageProvider;
   public final Provider apiComponentProvider;

   /**
    * Returns a new manager on every call; no instance is cached here.
    */
   @Override
   public final Object get() {
      MessageDispatcher bus = (MessageDispatcher)this.busProvider.get();
      // The wrapping is done per call, so two managers don't share their lazy handles.
      Lazy requestSender = DoubleCheck.lazy(this.requestSenderProvider);
      Lazy api = DoubleCheck.lazy(this.apiProvider);
      Lazy settings = DoubleCheck.lazy(this.settingsProvider);
      Lazy analytics = DoubleCheck.lazy(this.analyticsProvider);
      CoreState coreState = (CoreState)this.coreStateProvider.get();
      KeyValueStore storage = (KeyValueStore)this.storageProvider.get();
      NotifyApiComponent apiComponent = (NotifyApiComponent)this.apiComponentProvider.get();
      // The argument order follows the manager's constructor, not this factory's order of fields.
      return new NotifyBannerManager(bus, requestSender, api, settings, analytics, coreState, storage, apiComponent);
   }

   /**
    * Only stores the providers; nothing is resolved until get().
    */
   public NotifyBannerManagerFactory(Provider busProvider, Provider requestSenderProvider, Provider apiProvider, Provider settingsProvider, Provider analyticsProvider, Provider coreStateProvider, Provider storageProvider, Provider apiComponentProvider) {
      this.busProvider = busProvider;
      this.requestSenderProvider = requestSenderProvider;
      this.apiProvider = apiProvider;
      this.settingsProvider = settingsProvider;
      this.analyticsProvider = analyticsProvider;
      this.coreStateProvider = coreStateProvider;
      this.storageProvider = storageProvider;
      this.apiComponentProvider = apiComponentProvider;
   }
}
