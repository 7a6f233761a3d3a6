/*
 * Contract for supplying the most recent Location, which may be null.
 */
package lanrabex.data;

import android.location.Location;

import androidx.annotation.Nullable;

public interface LocationProvider {
	@Nullable
	Location getLastLocation();
}
