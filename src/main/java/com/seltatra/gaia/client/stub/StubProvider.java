/*
 * Every data method does nothing: query, getType and insert return null, and delete and update
 * report 0 rows. onCreate returns true so the provider counts as loaded. The empty P0 to P3
 * subclasses give each stub process its own provider class.
 */
package com.seltatra.gaia.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stub provider of the host app, one per stub process (P0..P3, authority AppConfig.getStubAuthority): asking the
 * system for it starts the stub process; the engine then hands out the guest's own provider in its place.
 */
public class StubProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static class P0 extends StubProvider {}
    public static class P1 extends StubProvider {}
    public static class P2 extends StubProvider {}
    public static class P3 extends StubProvider {}
}
