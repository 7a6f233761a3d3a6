/*
 * Listens for system memory callbacks and, at critical trim levels, posts an APP_ON_LOW_MEMORY
 * message with the level and collects an OnLowMemory event. Configuration changes and onLowMemory
 * are ignored. initialize registers the listener on the given context.
 */
package lanrabex.events;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import dagger.Lazy;

import lanrabex.component.Initializable;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;

public final class ComponentCallbacksListener implements ComponentCallbacks2, Initializable {

    public final Context context;

    public final MessageDispatcher messageBus;

    public final Lazy analyticsLazy;

    public ComponentCallbacksListener(MessageDispatcher messageBus, Context context, Lazy analyticsLazy) {
        this.context = context;
        this.messageBus = messageBus;
        this.analyticsLazy = analyticsLazy;
    }

    @Override
    public final void initialize() {
        this.context.registerComponentCallbacks(this);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    } 
   
    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onTrimMemory(int level) {
        // Android sets TRIM_MEMORY_RUNNING_CRITICAL to 15 and TRIM_MEMORY_COMPLETE to 80. Levels
        // 15 and 80 or above trigger the report, while 10, 20, 40 or 60 only reach the debug log
        // below.
        if (level >= TRIM_MEMORY_COMPLETE || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            Logger.info("ComponentCallbacksListener", "On low memory");
            this.messageBus.post(MessageFactory.create(MessageType.APP_ON_LOW_MEMORY, Integer.valueOf(level)));

            ((EventManager) this.analyticsLazy.get()).collectEvent("OnLowMemory", Integer.valueOf(level), null, null, 1);
        }
        Logger.debug("ComponentCallbacksListener", "On trim memory: %s", level);
    }
}
