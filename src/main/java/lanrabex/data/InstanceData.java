/*
 * Supplies device, app and identity properties for each DeviceProperty. Some are read from the
 * platform (Build, Resources, Runtime, TimeZone) on every call. Others are computed once and
 * cached in volatile fields, with double-checked locking on this instance for the advertising id,
 * system id, RAM size and cache folder. prepare resolves the identifiers up front. The advertising
 * id is mirrored into the lazily obtained KeyValueStore, which serves as its fallback, and events
 * go out as in-process local broadcasts.
 */
package lanrabex.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.component.AppComponentHolder;
import lanrabex.permission.AppUtils;
import lanrabex.permission.Logger;
import lanrabex.events.SessionIds;

public abstract class InstanceData implements ApplicationEnvironment {
	public final Lazy dataStore;
	public final String cacheFolderName;
	/**
	 * When set, fetchAdvertisingId returns null without querying the platform or the store.
	 */
	public final AtomicBoolean advertisingIdDisabled = new AtomicBoolean(false);
	/**
	 * The lazily computed fields are volatile so the double-checked locking below publishes them
	 * fully to other threads.
	 */
	public volatile String appVersion;
	public volatile String advertisingId;
	public volatile String systemId;
	public volatile File cacheFolder;
	public volatile Context context;
	public volatile Integer ramSizeMb;
	public volatile Boolean tablet;

	public InstanceData(Context context, Lazy lazyDataStore) {
		this.context = context;
		this.cacheFolderName = "NOTIFY_CACHE";
		this.dataStore = lazyDataStore;
	}

	@Override
	public final Context getContext() {
		return context;
	}

	@Override
	public final String getStringProperty(DeviceProperty property) {
		switch (property) {
			case APP_VERSION:
				if (appVersion == null) {
					this.appVersion = Integer.toString(AppUtils.getAppVersion(this.context));
				}
				return appVersion;
			case ADVERTISING_ID:
				// A null fetch result is not remembered, so a later call queries again.
				if (this.advertisingId == null) {
					synchronized (this) {
						if (advertisingId == null) {
							this.advertisingId = fetchAdvertisingId();
						}
					}
				}
				return advertisingId;
			case SYSTEM_ID:
				return getSystemId();
			case DEVICE_NAME:
				return Build.MODEL;
			case DEVICE_VENDOR:
				return Build.MANUFACTURER;
			case TIME_ZONE:
				return TimeZone.getDefault().getID();
			case OS_VERSION:
				return Build.VERSION.RELEASE;
			case LIB_BUILD_NUMBER:
				// Library build and version are fixed constants, not read from the app.
				return String.valueOf(2022);
			case LIB_VERSION_NUMBER:
				return "0.2.22";
			case CORE_COUNT:
				return Integer.toString(Runtime.getRuntime().availableProcessors());
			case RAM_SIZE:
				// When no ActivityManager is available the RAM size is null, and that null is
				// passed through rather than turned into a string.
				Integer ramValue = getRamSize();
				return ramValue == null ? null : Integer.toString(ramValue);
			case SCREEN_HEIGHT:
				return Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels);
			case SCREEN_WIDTH:
				return Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels);
			case DEVICE_TYPE:
				// Tablet detection runs once and is cached; the answer picks one of the two device
				// type constants.
				if (tablet == null) {
					tablet = AppUtils.isTablet(this.context);
				}
				return tablet ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public final Integer getIntProperty(DeviceProperty property) {
		switch (property) {
			// properties without a numeric form fall through to the core count
			case APP_VERSION:
			case ADVERTISING_ID:
			case SYSTEM_ID:
			case DEVICE_NAME:
			case DEVICE_VENDOR:
			case TIME_ZONE:
			case OS_VERSION:
			case CORE_COUNT:
				return Runtime.getRuntime().availableProcessors();
			case RAM_SIZE:
				return getRamSize();
			case SCREEN_HEIGHT:
				return Resources.getSystem().getDisplayMetrics().heightPixels;
			case SCREEN_WIDTH:
				return Resources.getSystem().getDisplayMetrics().widthPixels;
			case DEVICE_TYPE:
				if (tablet == null) {
					tablet = AppUtils.isTablet(this.context);
				}
				return tablet ? 1 : 0;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public final Locale getCurrentLocale() {
		return Locale.getDefault();
	}

	@Override
	public final File getCacheFolder() {
		if (cacheFolder == null) {
			synchronized (this) {
				if (cacheFolder == null) {
					File folder = new File(context.getCacheDir().getAbsolutePath() + "/" + cacheFolderName);
					if (!folder.exists()) {
						// A failed mkdirs only logs a warning; the folder is still cached and
						// returned, so callers may get a path that does not exist.
						if (!folder.mkdirs()) {
							Logger.warn("InstanceData", "Failed to create cache folder");
						}
					}

					cacheFolder = folder;
				}
			}
		}

		return cacheFolder;
	}

	@Override
	public final void prepare() {
		Logger.debug("InstanceData", "prepare internal members");
		// Resolving the identifiers eagerly lets later getStringProperty reads return cached
		// values without waiting on the lookup.
		getId();
		if (this.advertisingId == null) {
			synchronized (this) {
				if (advertisingId == null) {
					this.advertisingId = fetchAdvertisingId();
				}
			}
		}

		getSystemId();
	}

	@Override
	public final boolean sendApplicationBroadcast(String event, Map extras) {
		Intent intent = new Intent(event);
		if (extras != null) {
			Iterator extra = extras.entrySet().iterator();

			while (extra.hasNext()) {
				Map.Entry entry = (Map.Entry) extra.next();
				// Keys and values are cast to String, so a non-String entry throws
				// ClassCastException.
				intent.putExtra((String) entry.getKey(), (String) entry.getValue());
			}
		}

		// LocalBroadcastManager delivers only to receivers registered in this process and returns
		// whether any matched.
		return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public final Integer getRamSize() {
		if (ramSizeMb == null) {
			synchronized (this) {
				if (ramSizeMb == null) {
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					// Without an ActivityManager, null is returned and nothing is cached, so the
					// next call tries again; the return also leaves the synchronized block.
					if (am == null) {
						return null;
					}

					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(memoryInfo);
					// totalMem is in bytes and is divided by one million into decimal megabytes,
					// so 4,000,000,000 bytes gives 4000.
					ramSizeMb = (int) (memoryInfo.totalMem / 1000000L);
				}
			}
		}

		return ramSizeMb;
	}

	public final String getSystemId() {
		if (this.systemId == null) {
			synchronized (this) {
				if (this.systemId == null) {
					// Generated once per instance and then reused for every SYSTEM_ID read.
					this.systemId = SessionIds.generateSessionId(this.context, null);
				}
			}
		}

		return systemId;
	}

	public final String fetchAdvertisingId() {
		if (advertisingIdDisabled.get()) {
			return null;
		} else {
			Logger.debug("InstanceData", "getAdvertisingId - query android id");
			String advertId = null;

			// Any lookup failure is logged and swallowed, leaving advertId null so the stored
			// value is returned.
			try {
				advertId = AppComponentHolder.getComponentHolder().resolvePlatformManager().getAdvertisingId(context);
			} catch (IOException ioException) {
				Logger.error("InstanceData", "getAdvertisingId - Unrecoverable error connecting to Google Play services (e.g.,\nthe old version of the service doesn't support getting AdvertisingId)", ioException);
			} catch (Exception exception) {
				Logger.error("InstanceData", "getAdvertisingId - unknown error", exception);
			}

			// the last stored id is used when the lookup gives nothing
			String prevAdvertId = ((KeyValueStore) dataStore.get()).getValue("instance_advertising_id");
			if (advertId != null) {
				// The store is written and committed only when the fresh id differs from the
				// stored one.
				if (!advertId.equals(prevAdvertId)) {
					((KeyValueStore) dataStore.get()).putValue("instance_advertising_id", advertId).commit();
				}

				return advertId;
			} else {
				return prevAdvertId;
			}
		}
	}
}
