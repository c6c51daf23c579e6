/*
 * Keeps credentials in the checkins table of the DBHelper database and serves that table through
 * the ContentProvider interface. The URI argument is never examined, so every URI reaches the same
 * table. Each write runs in its own transaction.
 */
package com.ralvovan.androidclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvovan.androidclient.data.DBHelper;

/**
 * Provides access to the user's credentials stored in an SQLite database.
 */
public class CredentialsProvider extends ContentProvider {

    /** Content URI string for the table in this ContentProvider. */
    private static final String CONTENT_URI_STRING = "content://com.ralvovan.credentials/";

    /** The Content URI for the table in this ContentProvider. */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    /** The columns to return. */
    private static final String[] RESULT_COLS = {"email", "password"};

    /** Reference to the database, opened in onCreate. */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The writable database is opened once here and held for the provider's lifetime; every
        // other method uses it.
        database = new DBHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] selectionArgs) {
        database.beginTransaction();
        int response;
        try {
            // A null where clause deletes every row of the table.
            response = database.delete("checkins", where, selectionArgs);
            // Marking success before endTransaction commits the change; if delete throws,
            // endTransaction rolls it back and the exception still propagates.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return response;
    }

    @Override
    public String getType(final Uri uri) {
        // The same item type is reported for every URI.
        return "vnd.android.cursor.item/vnd.paad.andappstoreuser";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        database.beginTransaction();
        try {
            database.insert("checkins", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Returns the base content URI, not a URI for the new row.
        return CONTENT_URI;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

        // A null projection falls back to email and password; sortOrder is not passed on, so rows
        // come back in the database's own order.
        return database.query("checkins", projection == null ? RESULT_COLS : projection, selection, selectionArgs, null, null, null);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        database.beginTransaction();
        int count;
        try {
            // Returns how many rows changed; a null where clause updates every row.
            count = database.update("checkins", values, where, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }
}
