package ru.pelraro.lanrabex.logic.storage.inapp;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Show history of an in-app message and its show count limit.
 */
public final class NotifyFireHandlerData implements Gsonable {

    public final List<Long> showTimes = new ArrayList<>();
    /**
     * No limit until the in-app logic data sets one through getFireHandlerData.
     */
    public int showCountLimit = Integer.MAX_VALUE;

    /**
     * The time from which the in-app may show again, or null while fewer shows than the limit fall
     * within the last period. Without a period every show counts, and a reached limit never ends.
     */
    public Long getNextShowTime(Long showCountPeriod, long nowMs) {
        boolean wholeLife = showCountPeriod == null || showCountPeriod <= 0;
        List<Long> counted = new ArrayList<>();
        for (Long showTime : showTimes) {
            // Only shows strictly newer than one period ago count, so a show exactly one period
            // old has already left.
            if (wholeLife || showTime > nowMs - showCountPeriod) {
                counted.add(showTime);
            }
        }
        // Example: limit 2, period 100, shows at 10, 50 and 90, now 100. All three count, so the
        // next show time is 50 + 100 = 150.
        if (counted.size() < showCountLimit) {
            return null;
        }
        if (wholeLife) {
            return Long.MAX_VALUE;
        }
        // The show that has to leave the period before the count drops below the limit.
        return counted.get(counted.size() - showCountLimit) + showCountPeriod;
    }

    public long getLastShowTime() {
        // 0 when never shown. This is the last show recorded, which is the latest only if shows
        // are recorded in time order.
        return showTimes.isEmpty() ? 0L : showTimes.get(showTimes.size() - 1);
    }

    public void recordShow(long timeMs) {
        showTimes.add(timeMs);
    }
}
