package lanrabex.events;

/**
 * Module of the API component, named in NotifyApiComponent; NotifyApiComponentImpl makes its
 * bindings by hand.
 */
public final class NotifyApiModule {
}
