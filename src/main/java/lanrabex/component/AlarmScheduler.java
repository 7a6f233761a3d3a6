package lanrabex.component;

import lanrabex.permission.JobBuilder;

/**
 * Создает/отменяет будильник
 */
public interface AlarmScheduler {

    /**
     * @return билдер для генерации будильника
     */
    JobBuilder createBuilder();

    /**
     * Отменяет все будильники этого приложения.
     */
    void cancelAll();
}
