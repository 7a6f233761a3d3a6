/*
 * Builds a NotifyManagerImpl for Dagger by pulling the push, in-app and banner managers from their
 * providers on each get() and passing them to the constructor in that order.
 */
package lanrabex.banner;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyManagerImplFactory implements Factory {
	public final Provider pushManagerProvider;
	public final Provider inAppManagerProvider;
	public final Provider bannerManagerProvider;

	public NotifyManagerImplFactory(Provider pushManagerProvider, Provider inAppManagerProvider, Provider bannerManagerProvider) {
		this.pushManagerProvider = pushManagerProvider;
		this.inAppManagerProvider = inAppManagerProvider;
		this.bannerManagerProvider = bannerManagerProvider;
	}

	@Override
	public Object get() {
		// The providers are raw types, so each value is cast to its manager type here; a provider
		// bound to the wrong type fails with ClassCastException at this point.
		NotifyPushManager pushManager = (NotifyPushManager) this.pushManagerProvider.get();
		InAppManager inAppManager = (InAppManager) this.inAppManagerProvider.get();
		NotifyBannerManager bannerManager = (NotifyBannerManager) this.bannerManagerProvider.get();
		return new NotifyManagerImpl(pushManager, inAppManager, bannerManager);
	}
}
