package lanrabex.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import ru.pelraro.lanrabex.api.PlatformManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyComponentTest {

    @Test
    public void theOnlyAvailableManagerIsChosen() {
        // The only available manager is chosen, even when listed last.
        assertEquals("rustore", resolve(manager("firebase", false), manager("rustore", true)));
    }

    @Test
    public void severalAvailableManagersFollowTheFixedOrder() {
        PlatformManager huawei = manager("huawei", true);
        PlatformManager rustore = manager("rustore", true);
        PlatformManager firebase = manager("firebase", true);
        // Firebase wins over huawei and rustore even though it is passed last.
        assertEquals("firebase", resolve(huawei, rustore, firebase));

        // On a HUAWEI device the fixed order puts huawei first.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("huawei", resolve(huawei, rustore, firebase));
    }

    private static String resolve(PlatformManager... managers) {
        NotifyComponent component = new NotifyComponent();
        // Only the app context and the manager list are set; the choice reads nothing else of the
        // component.
        component.contextHolder.appContext = RuntimeEnvironment.getApplication();
        component.availableManagers = Arrays.asList(managers);
        return component.resolvePlatformManager().getName();
    }

    /**
     * A platform module that answers its name and whether it is available; the choice asks no more.
     */
    private static PlatformManager manager(String name, boolean available) {
        // Any method other than getName or isPlatformAvailable returns null.
        return (PlatformManager) Proxy.newProxyInstance(PlatformManager.class.getClassLoader(), new Class<?>[]{PlatformManager.class},
                (proxy, method, args) -> method.getName().equals("getName") ? name
                        : method.getName().equals("isPlatformAvailable") ? (Object) available : null);
    }
}
