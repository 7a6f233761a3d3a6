package lanrabex.component;

import lanrabex.data.LocationProvider;
import lanrabex.data.LockManager;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.permission.SessionIdGenerator;
import lanrabex.simcard.SimCardDataProvider;

/**
 * Accessors for the shared services built by AppComponentHolder. The holder casts the Analytics
 * from get() to AnalyticsImpl, so the implementation must keep returning that type.
 */
public interface AppComponent {

    Analytics get();

    SimCardDataProvider getSimCardReader();

    LocationProvider getLocation();

    AlarmScheduler getAlarmManager();

    SessionIdGenerator getSessionIdGenerator();

    /**
     * получить шину для отправки сообщений
     */
    MessageDispatcher getBus();

    /**
     * получить блокировку
     */
    LockManager getLock();
}
