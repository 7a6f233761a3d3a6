/*
 * Uses a content provider only as a start-up hook. Android creates providers when the app process
 * starts, before Application.onCreate, and onCreate here initializes NotificationFactory and then
 * calls its bootstrap. Every data method is inert and returns null or 0.
 */
package ru.pelraro.lanrabex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.pelraro.lanrabex.api.NotificationFactory;

public class NotifyInitProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            NotificationFactory.initialize(context);
            // Runs the queued initializers off the main thread.
            NotificationFactory.bootstrap(context);
        }
        // Returning true tells the system the provider loaded, even when no context was available
        // and nothing was set up.
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
