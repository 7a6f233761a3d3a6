/*
 * Narrows Initializable to a registrar type whose single operation is initialize.
 */
package lanrabex.gcm;

import lanrabex.component.Initializable;

public interface RegistrarContract extends Initializable {
    @Override
    void initialize();
}
