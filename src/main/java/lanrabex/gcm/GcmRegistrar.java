/*
 * Declares reading the stored registration id, checking registration state, and an initialize
 * step.
 */
package lanrabex.gcm;

import lanrabex.component.Initializable;

public interface GcmRegistrar extends Initializable {
    String getRegistrationId();

    boolean isRegistered();

    @Override
    void initialize();
}
