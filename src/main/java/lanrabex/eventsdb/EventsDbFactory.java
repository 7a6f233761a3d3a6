/*
 * Dagger factory that assembles a SqliteEventStorage from six providers: context, open helper,
 * uncaught-exception handler, core state, message dispatcher and settings. Each get call pulls
 * values from the first five providers and builds a new storage object, so any sharing depends on
 * how those providers are scoped.
 */
package lanrabex.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.CoreState;
import lanrabex.component.UncaughtHandlerFactory;
import lanrabex.dispatch.MessageDispatcher;
import ru.pelraro.lanrabex.storage.eventsdb.SqliteEventStorage;

public final class EventsDbFactory implements Factory {
	@NonNull
	public final Provider contextProvider;
	@NonNull
	public final Provider helperProvider;
	@NonNull
	public final Provider handlerProvider;
	@NonNull
	public final Provider stateProvider;
	@NonNull
	public final Provider dispatcherProvider;
	@NonNull
	public final Provider settingsProvider;

	@Override
	public final Object get() {
		Context context = (Context) contextProvider.get();
		SQLiteOpenHelper helper = (SQLiteOpenHelper) helperProvider.get();
		Thread.UncaughtExceptionHandler handler = (Thread.UncaughtExceptionHandler) handlerProvider.get();
		CoreState state = (CoreState) stateProvider.get();
		MessageDispatcher dispatcher = (MessageDispatcher) dispatcherProvider.get();
		// The settings provider is not consulted here: the DoubleCheck Lazy calls it on the
		// storage's first get and at most once per storage object after that.
		Lazy lazy = DoubleCheck.lazy(settingsProvider);
		return new SqliteEventStorage(context, helper, handler, state, dispatcher, lazy);
	}

	/**
	 * handlerProvider is declared as UncaughtHandlerFactory but stored in a Provider field, which
	 * compiles only because that type is a Provider.
	 */
	public EventsDbFactory(
			@NonNull Provider contextProvider,
			@NonNull Provider helperProvider,
			@NonNull UncaughtHandlerFactory handlerProvider,
			@NonNull Provider stateProvider,
			@NonNull Provider dispatcherProvider,
			@NonNull Provider settingsProvider
	) {
		this.contextProvider = contextProvider;
		this.helperProvider = helperProvider;
		this.handlerProvider = handlerProvider;
		this.stateProvider = stateProvider;
		this.dispatcherProvider = dispatcherProvider;
		this.settingsProvider = settingsProvider;
	}
}
