/*
 * Content provider that maps its Uris back to file paths: the first path segment names the guest
 * package and the rest is the path on disk. query reports the file's name and size, getType
 * guesses the MIME type from the extension, openFile opens the file in the requested mode, and
 * delete removes it. insert and update throw.
 */
package com.seltatra.gaia.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a guest's files to other apps: file:///&lt;path&gt; of a guest becomes
 * content://{@value #AUTHORITY}/&lt;guest package&gt;/&lt;path&gt;.
 */
public class FileProviderProxy extends ContentProvider {
    public static final String AUTHORITY = "com.seltatra.hider.fileproxy";

    /** The content Uri for a guest's file Uri; null for any other Uri. */
    public static Uri getProxyUri(String guestPackage, Uri uri) {
        // Any scheme other than file, such as content, returns null.
        if (!"file".equals(uri.getScheme())) return null;
        return Uri.parse("content://" + AUTHORITY + "/" + guestPackage + uri.getEncodedPath());
    }

    private static File file(Uri uri) {
        // For /com.a/sdcard/x.jpg the first segment "com.a" has length 5, so substring(6) drops
        // "/com.a" and leaves /sdcard/x.jpg.
        return new File(uri.getPath().substring(uri.getPathSegments().get(0).length() + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A missing file still yields a row, with a length of 0.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // An extension the map does not know gives a null type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file(uri).getName()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
