/*
 * Exposes guest content providers to other apps by rewriting URIs between the host's AUTHORITY and
 * the guest's own authority. toGuestUri builds the proxy form of a guest URI and fromProxyUri
 * reverses it. Each provider operation maps the incoming URI back, hands the call to the content
 * resolver of this process's guest context, and returns that result unchanged.
 */
package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import core.GaiaContext;

/**
 * Serves a guest provider's content to other apps under the host's authority:
 * content://{@value #AUTHORITY}/&lt;guest authority&gt;/&lt;path&gt; is forwarded to content://&lt;guest authority&gt;/&lt;path&gt;
 * through the guest's ContentResolver.
 */
public class GaiaGuestContentProviderProxy extends ContentProvider {
    public static final String AUTHORITY = "com.seltatra.hider.guestproxy";

    public static Uri toGuestUri(Uri uri) {
        return Uri.parse("content://" + AUTHORITY + "/" + uri.getEncodedSchemeSpecificPart().substring(2));
    }

    static Uri fromProxyUri(Uri uri) {
        return Uri.parse("content://" + uri.getEncodedSchemeSpecificPart().substring(AUTHORITY.length() + 3));
    }

    private static ContentResolver guest() {
        // Needs a guest context in this process; with none, the call throws NullPointerException.
        return GaiaContext.get().context.getContentResolver();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return guest().query(fromProxyUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return guest().getType(fromProxyUri(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return guest().insert(fromProxyUri(uri), values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return guest().delete(fromProxyUri(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return guest().update(fromProxyUri(uri), values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return guest().openFileDescriptor(fromProxyUri(uri), mode);
    }
}
