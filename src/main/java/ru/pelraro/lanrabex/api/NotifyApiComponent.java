/*
 * Declares a Dagger component that builds the notification API from NotifyApiModule,
 * NotifyComponent and ActivityLifecycleListener, which it uses as modules, with AppComponent as a
 * dependency component whose exposed bindings it can draw on. Dagger generates the implementation
 * from the @Component annotation.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Component;

import lanrabex.component.AppComponent;
import lanrabex.component.EmptyBase;
import lanrabex.component.NotifyComponent;
import lanrabex.events.ActivityLifecycleListener;
import lanrabex.events.NotifyApiModule;
import lanrabex.logic.BaseNotifyLogic;
import lanrabex.factory.InAppLogicStateFactory;
import lanrabex.factory.BannerLogicStateFactory;
import lanrabex.factory.PushLogicStateFactory;

@Component(
        modules = {
                NotifyApiModule.class,
                NotifyComponent.class,
                ActivityLifecycleListener.class
        },
        dependencies = {
                AppComponent.class
        }
)
public interface NotifyApiComponent {
    NotificationApi get();

    // Fills the @Inject members declared on EmptyBase and its supertypes; members declared only in
    // a subclass are not injected through this method.
    void inject(@NonNull EmptyBase instance);

    void inject(@NonNull PushLogicStateFactory instance);

    void inject(@NonNull BannerLogicStateFactory instance);

    void inject(@NonNull InAppLogicStateFactory instance);

    void inject(@NonNull BaseNotifyLogic instance);
}
