/*
 * Exposes the in-app and banner managers, and requires a separate initialize step.
 */
package lanrabex.banner;

import lanrabex.component.Initializable;

public interface InAppComponent extends Initializable {

    InAppManager getInAppManager();

    NotifyBannerManager getBannerManager();

    @Override
    void initialize();
}
