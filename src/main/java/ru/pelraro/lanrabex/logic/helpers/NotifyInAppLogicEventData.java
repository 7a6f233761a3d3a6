package ru.pelraro.lanrabex.logic.helpers;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * One trigger event of an in-app message: its name, the value it must carry (any when null), the
 * delay after it before the in-app may show, and when it last fired (null until then).
 */
public final class NotifyInAppLogicEventData implements Gsonable {

    public final String name;
    public final String value;
    public final Integer timeout;
    /**
     * Not final: handleEvent sets it when a matching event fires. Null means the event has not
     * fired yet.
     */
    public Long timestamp;

    public NotifyInAppLogicEventData(NotifyGcmMessage.InApp.TriggerEvent event) {
        this.name = event.getName();
        this.value = event.getValue();
        this.timeout = event.getTimeout();
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Integer getTimeout() {
        return timeout;
    }
}
