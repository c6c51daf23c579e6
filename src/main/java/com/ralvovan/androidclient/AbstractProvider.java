package com.ralvovan.androidclient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ralvovan.androidclient.data.DBHelper;

/**
 * Abstract content provider.
 * 
 */
public abstract class AbstractProvider extends ContentProvider {
    /**
     * Where clause template.
     */
    private static final String SELECT_BY_ID_CLAUSE_PREFIX = "_id = ?";

    /**
     * URI match integer value for all rows.
     */
    protected static final int URI_ALL_ROWS = 1;

    /**
     * URI match integer value for a single row.
     */
    protected static final int URI_SINGLE_ROW = 2;

    /**
     * The opened database.
     */
    private SQLiteDatabase database;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        initialiseDatabaseConnection();
        return database != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        String type;
        // The subclass matcher must map its URIs to URI_ALL_ROWS or URI_SINGLE_ROW; anything else
        // is rejected.
        switch (getUriMatcher().match(uri)) {
        case URI_ALL_ROWS:
            type = getMultipleRowsType();
            break;
        case URI_SINGLE_ROW:
            type = getSingleRowType();
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Built before the database check, so an unsupported URI throws without opening the
        // database.
        MyWhereClause whereClause = buildWhereClause(uri, selection, selectionArgs);
        // Reopens when the database was never opened or has been closed; each reopen uses a new
        // DBHelper.
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        return database.delete(getTable(), whereClause.clause, whereClause.args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // We have all data, so add it
        long itemId = -1;
        Uri resultUri;
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        try {
            switch (getUriMatcher().match(uri)) {
            case URI_ALL_ROWS:
                if (values.containsKey("_id")) {
                    // A caller-supplied _id becomes the row id, so the notified URI and the
                    // fallback update both use it.
                    itemId = values.getAsInteger("_id");
                    database.insertOrThrow(getTable(), null, values);
                } else {
                    itemId = database.insertOrThrow(getTable(), null, values);
                }
                break;
            case URI_SINGLE_ROW:
                // The first path segment is taken as the row id; a non-numeric segment throws
                // NumberFormatException, which the SQLException handler below does not catch.
                itemId = Integer.parseInt(uri.getPathSegments().get(0));
                values.put("_id", itemId);
                database.insertOrThrow(getTable(), null, values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
            // Observers are notified with the row's own URI only after a successful insert.
            resultUri = ContentUris.withAppendedId(getContentUri(), itemId);
            getContext().getContentResolver().notifyChange(resultUri, null);
        } catch (SQLException e) {
            // Assume that the ID is present and try updating
            if (itemId != -1) {
                String[] whereArgs = {Long.toString(itemId)};
                // Passing the same uri means a single-row URI adds its own id condition as well.
                // With path id 42 the clause becomes "_id = ? AND (_id = ?)" with args ["42",
                // "42"].
                update(uri, values, SELECT_BY_ID_CLAUSE_PREFIX, whereArgs);
            }
            // The caller's URI is returned whether or not the fallback update ran.
            resultUri = uri;
        }
        return resultUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MyWhereClause whereClause = buildWhereClause(uri, selection, selectionArgs);
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        // No grouping or having is applied. The cursor is returned open for the caller to close.
        return database.query(getTable(), projection, whereClause.clause, whereClause.args, null, null,
                sortOrder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        MyWhereClause whereClause = buildWhereClause(uri, where, whereArgs);
        if (database == null || !database.isOpen()) {
            initialiseDatabaseConnection();
        }
        int recordsUpdated = database.update(getTable(), values, whereClause.clause, whereClause.args);
        // Notification is sent for the requested URI even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return recordsUpdated;
    }

    /**
     * Initialises the database connection.
     */
    private void initialiseDatabaseConnection() {
        DBHelper dbHelper = new DBHelper(getContext());
        // getWritableDatabase may create or upgrade the schema, and it throws if the database
        // cannot be opened.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Builds the where clause for this uri.
     * 
     * @param uri
     *        The uri to build a where clause for.
     * @param initialClause
     *        The initial clause
     * @param initialArgs
     *        The initial args
     * @return the completed where clause
     */
    private MyWhereClause buildWhereClause(Uri uri, String initialClause, String[] initialArgs) {
        MyWhereClause returnWhereClause;
        switch (getUriMatcher().match(uri)) {
        case URI_ALL_ROWS:
            // Collection URIs pass the caller's selection and arguments through unchanged.
            returnWhereClause = new MyWhereClause(initialClause, initialArgs);
            break;
        case URI_SINGLE_ROW:
            String newClause;
            if (initialClause == null) {
                // The id condition comes first so the id fills the first ? and the caller's args
                // follow.
                newClause = SELECT_BY_ID_CLAUSE_PREFIX;
            } else {
                // The extra 7 is " AND (" (6 chars) plus ")". For example, "name = ?" yields "_id
                // = ? AND (name = ?)", which is 8 + 7 + 7 = 22 chars.
                StringBuilder newClauseSb = new StringBuilder(initialClause.length()
                        + SELECT_BY_ID_CLAUSE_PREFIX.length() + 7);
                newClauseSb.append(SELECT_BY_ID_CLAUSE_PREFIX);
                newClauseSb.append(" AND (");
                // The caller's clause is wrapped in parentheses so an OR inside it cannot bypass
                // the id condition.
                newClauseSb.append(initialClause);
                newClauseSb.append(')');
                newClause = newClauseSb.toString();
            }
            String[] newArgs;
            if (initialArgs == null) {
                newArgs = new String[1];
                newArgs[0] = uri.getPathSegments().get(0);
            } else {
                // The id from the first path segment goes in front. For example, args ["x"] with
                // id "42" give ["42", "x"].
                newArgs = new String[initialArgs.length + 1];
                newArgs[0] = uri.getPathSegments().get(0);
                for (int i = 0; i < initialArgs.length; i++) {
                    newArgs[i + 1] = initialArgs[i];
                }
            }
            returnWhereClause = new MyWhereClause(newClause, newArgs);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return returnWhereClause;
    }

    /**
     * Gets the URI content type for a collection.
     * 
     * @return the URI content type.
     */
    protected abstract String getMultipleRowsType();

    /**
     * Gets the URI content type for a single item.
     * 
     * @return the URI content type.
     */
    protected abstract String getSingleRowType();

    /**
     * Gets the table to use.
     * 
     * @return the table to use.
     */
    protected abstract String getTable();

    /**
     * Gets the URI matcher for the extending class.
     * 
     * @return a valid URI matcher.
     */
    protected abstract UriMatcher getUriMatcher();

    /**
     * Gets the content URI associated with this provider.
     * 
     * @return the content URI associated with this provider.
     */
    protected abstract Uri getContentUri();

    /**
     * Utility class to store where clauses and arguments.
     * 
     */
    private static final class MyWhereClause {

        /**
         * The clause to use.
         */
        private final String clause;

        /**
         * The arguments to use.
         */
        private final String[] args;

        private MyWhereClause(String clause, String[] args) {
            this.clause = clause;
            this.args = args;
        }
    }
}
