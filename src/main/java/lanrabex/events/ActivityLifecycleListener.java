/*
 * Forwards activity start and stop callbacks into the message dispatcher as typed messages
 * carrying the Activity, so a handler elsewhere can track which activities are visible; every
 * other lifecycle callback does nothing. register has to be called before any callback arrives.
 */
package lanrabex.events;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final Context context;

    public ActivityLifecycleListener(Context context) {
        this.context = context;
    }

    /**
     * Registration goes through the application context, so callbacks arrive for every activity in
     * the process, not only one tied to the context that was passed in.
     */
    public final void register() {
        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        AppComponentHolder.postMessage(this.context, MessageFactory.create(MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        AppComponentHolder.postMessage(this.context, MessageFactory.create(MessageType.APP_STATE_TRACKER_ACTIVITY_STOPPED, activity));
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    } 

    @Override
    public final void onActivityDestroyed(Activity activity) {
    } 
}
