/*
 * Abstract class with no members; it defines no behavior and cannot be instantiated.
 */
package lanrabex.events;

public abstract class EventUtils {}
