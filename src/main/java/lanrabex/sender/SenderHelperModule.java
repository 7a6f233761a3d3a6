package lanrabex.sender;

import dagger.internal.Factory;

/**
 * Module binding of the request module handed to NotificationBarManagerFactory; like NullFactory it
 * provides no instance, since the notification manager built there needs none.
 */
public enum SenderHelperModule implements Factory<Object> {
    INSTANCE;

    @Override
    public Object get() {
        // Always null; NotificationBarManagerFactory takes this provider but never calls it.
        return null;
    }
}
