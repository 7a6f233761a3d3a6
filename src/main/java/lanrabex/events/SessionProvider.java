/*
 * Contract for a component that hands out the current Session and is initialized through an
 * explicit call.
 */
package lanrabex.events;

import lanrabex.component.Initializable;

public interface SessionProvider extends Initializable {

    Session getSession();

    @Override
    void initialize();
}
