package lanrabex.common;

import android.content.Context;

import lanrabex.component.NotifyCore;
import lanrabex.data.DelayedSettings;

public final class ChannelSetup extends DelayedSettings {
    /**
     * Adds nothing to DelayedSettings; it only gives the setup its own type.
     */
    public ChannelSetup(NotifyCore analyticsProvider, Context context) {
        super(analyticsProvider, context);
    }
}
