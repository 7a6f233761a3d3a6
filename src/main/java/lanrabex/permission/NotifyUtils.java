package lanrabex.permission;

import java.util.Calendar;
import java.util.Date;

public final class NotifyUtils {

    private NotifyUtils() {
    }

    /**
     * Milliseconds since the local midnight of the given date, so that "10:30" on any day gives the
     * same value.
     */
    public static long getTimeOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Uses the default time zone. For example, 10:30:15.250 gives ((10*60+30)*60+15)*1000+250
        // = 37815250.
        return ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60L
                + calendar.get(Calendar.SECOND)) * 1000L + calendar.get(Calendar.MILLISECOND);
    }
}
