/*
 * Serves one cached APK file to other apps through a read-only content provider. openFile accepts
 * only the path "/update.apk" opened in mode "r", and it opens fenrerix-update.apk from the app's
 * cache directory as a read-only descriptor. getType reports the APK MIME type, query returns
 * null, and insert, delete and update throw.
 */
package ru.fenrerix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update, content://ru.fenrerix.app.updates/update.apk, read-only, so the
 * Android installer can read it under the grant UpdateActivity gives.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A different path or a mode such as "w" or "rw" gets the same FileNotFoundException that
        // a missing file would, so a caller sees a single kind of failure. The file's presence is
        // not checked here; if it is absent, ParcelFileDescriptor.open reports it.
        if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "fenrerix-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The same type comes back for every URI, including URIs that openFile refuses.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
