/*
 * Content provider whose only working operation is openFile, which maps the URI's last path
 * segment to a file in the app's cache directory. Every other operation is a stub returning null
 * or 0, so queries and type lookups find nothing.
 */
package de.meltefen.boatspeed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's document picker and file manager: content://AUTHORITY/NAME is the file NAME in the
 * test's cache folder (register with Robolectric.setupContentProvider).
 */
public class DocumentFiles extends ContentProvider {
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as r, w or rw into open flags. Only the last segment
        // is used, so nested paths collapse to one file name, and opening a missing file for
        // reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
