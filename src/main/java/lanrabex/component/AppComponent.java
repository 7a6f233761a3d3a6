package lanrabex.component;

import lanrabex.data.LocationProvider;
import lanrabex.data.LockManager;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.permission.SessionIdGenerator;
import lanrabex.simcard.SimCardDataProvider;

/**
 * Accessors for the shared services built by AppComponentHolder; get() is the core.
 */
public interface AppComponent {

    NotifyCore get();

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
