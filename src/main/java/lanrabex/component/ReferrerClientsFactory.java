/*
 * Collects the install-referrer client of each manager from findAvailableManagers into a new list
 * in the same order, for example one entry when only the stub manager is registered. Only the list
 * itself is null-checked; its elements are added as returned.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.api.PlatformManager;

public final class ReferrerClientsFactory implements Factory<List> {
    public final NotifyComponent component;

    public ReferrerClientsFactory(NotifyComponent component) {
        this.component = component;
    }

    public List get() {
        List<PlatformManager> managers = this.component.findAvailableManagers();
        ArrayList<Object> clients = new ArrayList<>(managers.size());
        for (PlatformManager manager : managers) {
            clients.add(manager.getInstallReferrerClient());
        }
        return Preconditions.checkNotNullFromProvides(clients);
    }
}
