/*
 * Holds a fixed foreground flag and start time for one app session, plus an identifier made on
 * first request. Duration is measured from construction with System.nanoTime, so wall-clock
 * changes do not affect it.
 */
package lanrabex.events;

import dagger.Lazy;
import lanrabex.component.AppComponentHolder;
import lanrabex.permission.SessionIdGenerator;

public final class Session {

    public final boolean foreground;
    public final long startNanos;
    public final Lazy idGenerator;

    public String sessionId;

    /**
     * Создание сессии с отметкой времени создания.
     *
     * @param idGenerator генератор идентификаторов сессий.
     * @param foreground  флаг, что сессия открыта на переднем плане.
     */
    public Session(Lazy idGenerator, boolean foreground) {
        this.foreground = foreground;
        this.startNanos = System.nanoTime();
        this.idGenerator = idGenerator;
    }

    public final String getSessionId() {
        // The ID is generated on the first call and cached; a session never asked for one never
        // touches the generator.
        if (sessionId == null) {
            sessionId = ((SessionIdGenerator) idGenerator.get()).generateId();
        }
        return sessionId;
    }

    /**
     * Получение длительности сессии.
     *
     * @return длительность сессии на момент вызова метода
     */
    public final long getDurationMs() {
        long diffNanos = System.nanoTime() - this.startNanos;

        if (diffNanos >= 0) {
            // Integer division truncates: 2 500 999 999 ns gives 2 500 ms.
            return diffNanos / 1000000L;
        }

        throw new IllegalArgumentException("Diff can't be less than zero");
    }

    @Override
    public final String toString() {
        // Only debug mode prints the ID, and printing it generates the ID if it did not exist yet.
        boolean debug = AppComponentHolder.getComponentHolder().contextHolder.debugMode;
        if (debug) {
            return "AppSession{" +
                    "foreground=" + foreground +
                    ", sessionId=" + getSessionId() +
                    ", duration=" + getDurationMs() +
                    '}';
        }
        return "AppSession{" +
                "foreground=" + foreground +
                ", duration=" + getDurationMs() +
                '}';
    }
}
