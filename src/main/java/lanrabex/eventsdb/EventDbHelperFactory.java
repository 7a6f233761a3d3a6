/*
 * Dagger factory that builds a new EventDbHelper on every get call from the Context its provider
 * supplies; it keeps no instance itself.
 */
package lanrabex.eventsdb;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventDbHelperFactory implements Factory {
	@NonNull
	public final Provider contextProvider;

	@Override
	public final Object get() {
		Context context = (Context) this.contextProvider.get();
		return new EventDbHelper(context);
	}

	public EventDbHelperFactory(@NonNull Provider contextProvider) {
		this.contextProvider = contextProvider;
	}
}
