package lanrabex.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

@RunWith(RobolectricTestRunner.class)
public class NotifyComponentTest {

    @Test
    public void theOnlyAvailableManagerIsChosen() {
        assertEquals("rustore", resolve(new Manager("firebase", false), new Manager("rustore", true)));
    }

    @Test
    public void severalAvailableManagersFollowTheFixedOrder() {
        Manager huawei = new Manager("huawei", true);
        Manager rustore = new Manager("rustore", true);
        Manager firebase = new Manager("firebase", true);
        assertEquals("firebase", resolve(huawei, rustore, firebase));

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("huawei", resolve(huawei, rustore, firebase));
    }

    private static String resolve(PlatformManager... managers) {
        NotifyComponent component = new NotifyComponent();
        component.contextHolder.appContext = RuntimeEnvironment.getApplication();
        component.availableManagers = Arrays.asList(managers);
        return component.resolvePlatformManager().getName();
    }

    private static final class Manager implements PlatformManager {
        private final String name;
        private final boolean available;

        Manager(String name, boolean available) {
            this.name = name;
            this.available = available;
        }

        @NonNull
        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isPlatformAvailable(@NonNull Context context) {
            return available;
        }

        @Override
        public void enable(@NonNull Context context) {
        }

        @Override
        public String getAdvertisingId(@NonNull Context context) {
            return null;
        }

        @Override
        public String getStatus(@NonNull Context context) {
            return null;
        }

        @Override
        public void getToken(@NonNull Context context, @NonNull String senderId, @NonNull OnResultListener<String> listener) {
        }

        @Override
        public void deleteToken(@NonNull Context context) {
        }

        @Override
        public PlatformInstallReferrerClient getInstallReferrerClient() {
            return null;
        }
    }
}
