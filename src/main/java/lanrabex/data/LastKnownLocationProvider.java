package lanrabex.data;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;

import lanrabex.permission.AppUtils;

/**
 * The newest last known fix of the enabled providers; null without a location permission.
 */
public final class LastKnownLocationProvider implements LocationProvider {
	public final Context context;

	public LastKnownLocationProvider(Context context) {
		this.context = context;
	}

	@Nullable
	@Override
	@SuppressWarnings("MissingPermission")
	public final Location getLastLocation() {
		// Either permission is enough; without both, no provider is asked.
		if (!AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				&& !AppUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		// Only enabled providers are asked. The fix with the largest time wins, and on a tie the
		// first one seen is kept.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		// Null when no enabled provider has a fix.
		return newest;
	}
}
