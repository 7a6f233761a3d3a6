/*
 * Holds the shared objects that the component factories hand out and picks one PlatformManager for
 * push delivery. The constructor creates the context holder, network settings with DEFAULT modes
 * and two handlers that keep a reference back to this component. findAvailableManagers builds the
 * candidate list once per process and caches it here. resolvePlatformManager then chooses among
 * those candidates on its first call and caches the choice in a volatile field that later calls
 * read.
 */
package lanrabex.component;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.NotifyPushListener;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;

public final class NotifyComponent {
    public final CoreState contextHolder;
    public final NetworkSettings syncConfig;
    public final CoreUncaughtHandler uncaughtHandler;
    public final RejectedTaskHandler rejectedHandler;
    
    /**
     * Starts null and is filled with the chosen manager by resolvePlatformManager.
     */
    public volatile PlatformManager platformManager;
    /**
     * Per-component reference to the process-wide candidate list; it is refilled whenever it is
     * null or empty.
     */
    public volatile List<PlatformManager> availableManagers;

    public volatile NotifyPushListener pushListener;
    public volatile UncaughtExceptionListener uncaughtListener;

    public NotifyComponent() {
        this.pushListener = null;
        this.contextHolder = new CoreState();
        this.syncConfig = new NetworkSettings(
                NetworkSyncMode.DEFAULT,
                BackgroundAwakeMode.DEFAULT
        );

        // Both handlers receive this component while its constructor is still running, after the
        // holder and settings fields are assigned.
        this.uncaughtHandler = new CoreUncaughtHandler(this);
        this.rejectedHandler = new RejectedTaskHandler(this);
    }

    /**
     * A single candidate is used without checking availability. With several, each is tested with
     * isPlatformAvailable, and exactly one available candidate wins. When none or several are
     * available, the choice goes by name regardless of availability: huawei on a device whose
     * manufacturer is huawei (case-insensitive), then firebase, then rustore, else a
     * NullPlatformManager stub.
     */
    public final PlatformManager resolvePlatformManager() {
        if (platformManager == null) {
            Context context = contextHolder.appContext;
            List<PlatformManager> managers = findAvailableManagers();
            if (managers.isEmpty()) {
                Logger.error("PlatformManagerResolver", "Managers is empty. Return stub");
                platformManager = new NullPlatformManager();
            } else if (managers.size() == 1) {
                Logger.info("PlatformManagerResolver", "There is only one manager with type = " + managers.get(0).getName());
                platformManager = managers.get(0);
            } else {
                PlatformManager defaultPlatformManager = null;
                PlatformManager huaweiPlatformManager = null;
                PlatformManager ruStorePlatformManager = null;

                Logger.info("PlatformManagerResolver", "Managers count " + managers.size());
                ArrayList<PlatformManager> availableManagers =  new ArrayList<>();

                // Inside this loop platformManager names the loop variable, not the cached field,
                // which is assigned only after the loop.
                for (PlatformManager platformManager: managers) {
                    // Names are matched exactly; a manager whose name matches none of the three is
                    // still tested and can be picked only when it is the sole available one.
                    if ("huawei".equals(platformManager.getName())) {
                        huaweiPlatformManager = platformManager;
                    } else if ("firebase".equals(platformManager.getName())) {
                        defaultPlatformManager = platformManager;
                    } else if ("rustore".equals(platformManager.getName())) {
                        ruStorePlatformManager = platformManager;
                    }
                    if (platformManager.isPlatformAvailable(context)) {
                        Logger.info("PlatformManagerResolver", "Manager is available with type = "+ platformManager.getName());
                        availableManagers.add(platformManager);
                    }
                }

                if (availableManagers.size() == 1) {
                    this.platformManager = availableManagers.get(0);
                } else {
                    // Example: candidates named huawei and firebase, both available, on a device
                    // from another manufacturer, so firebase is returned.
                    if (DeviceInfo.getManufacturer().equalsIgnoreCase("huawei") && huaweiPlatformManager != null) {
                        Logger.info("PlatformManagerResolver", "This is huawei device. Return manager " + huaweiPlatformManager.getName());
                        platformManager = huaweiPlatformManager;
                    } else if (defaultPlatformManager != null) {
                        Logger.info("PlatformManagerResolver", "Return default " + defaultPlatformManager.getName());
                        platformManager = defaultPlatformManager;
                    } else if (ruStorePlatformManager != null) {
                        Logger.info("PlatformManagerResolver", "Return rustore manager " + ruStorePlatformManager.getName());
                        platformManager = ruStorePlatformManager;
                    } else {
                        Logger.error("PlatformManagerResolver", "No default manager. Return stub");
                        platformManager = new NullPlatformManager();
                    }
                }
            }
        }

        return platformManager;
    }

    /**
     * Builds the process-wide candidate list under a class-level lock with a second null check, so
     * concurrent first callers create it at most once and every component reuses it afterwards.
     */
    public final List<PlatformManager> findAvailableManagers() {
        if (availableManagers == null || availableManagers.isEmpty()) {
            if (PlatformManagerResolver.registeredPlatforms == null) {
                synchronized (PlatformManagerResolver.class) {
                    if (PlatformManagerResolver.registeredPlatforms == null) {
                        // Optional platform managers are looked up by class name; a stub is used when none is present
                        ArrayList<PlatformManager> managers = new ArrayList<>();
                        // The add order is huawei, rustore, firebase. A class that resolve
                        // cannot build is skipped.
                        PlatformManager huaweiManager = PlatformManagerResolver.resolve("ru.pelraro.lanrabex.api.HuaweiPlatformManager");
                        if (huaweiManager != null) {
                            managers.add(huaweiManager);
                        }
                        PlatformManager ruStoreManager = PlatformManagerResolver.resolve("ru.pelraro.lanrabex.api.RuStorePlatformManager");
                        if (ruStoreManager != null) {
                            managers.add(ruStoreManager);
                        }
                        PlatformManager firebaseManager = PlatformManagerResolver.resolve("ru.pelraro.lanrabex.api.FirebasePlatformManager");
                        if (firebaseManager != null) {
                            managers.add(firebaseManager);
                        }
                        if (managers.isEmpty()) {
                            managers.add(new NullPlatformManager());
                        }
                        PlatformManagerResolver.registeredPlatforms = managers;
                    }
                }
            }
            // Stores the shared list object itself, so this component and the resolver's static
            // field refer to the same list.
            availableManagers = PlatformManagerResolver.registeredPlatforms;
        }
        return availableManagers;
    }
}
