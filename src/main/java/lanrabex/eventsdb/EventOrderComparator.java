/*
 * Orders events by their timestamp fields through AppUtils.compare; an argument that is not an
 * Event throws ClassCastException at the cast.
 */
package lanrabex.eventsdb;

import java.util.Comparator;

import lanrabex.permission.AppUtils;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

public final class EventOrderComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		Event first = (Event) o1;
		Event second = (Event) o2;
		return AppUtils.compare(first.timestamp, second.timestamp);
	}
}
