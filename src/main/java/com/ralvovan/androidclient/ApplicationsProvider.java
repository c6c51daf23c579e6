package com.ralvovan.androidclient;

import android.content.UriMatcher;
import android.net.Uri;

import com.ralvovan.androidclient.data.DBHelper;

/**
 * Content Provider for the Applications in the database.  Detects whether
 * an URI refers to applications in general, or to one particular application
 * using the URI matcher.
 */
public class ApplicationsProvider extends AbstractProvider {

    /** Content URI string for the table in this ContentProvider. */
    private static final String CONTENT_URI_STRING = "content://com.ralvovan.applications/";

    /** The Content URI for the table in this ContentProvider. */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    /**
     * The MIME type of a directory of applications.
     */
    private static final String MULTIPLE_ROWS_TYPE =
        "vnd.android.cursor.dir/vnd.com.ralvovan.application";

    /**
     * The MIME type of a single application.
     */
    private static final String SINGLE_ROW_TYPE =
        "vnd.android.cursor.item/vnd.com.ralvovan.application";

    /**
     * Construct and populate the matcher for the URI's that this
     * ContentProvider understands.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.ralvovan.applications", null, URI_ALL_ROWS);
        URI_MATCHER.addURI("com.ralvovan.applications", "#", URI_SINGLE_ROW);
    }

    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    protected String getMultipleRowsType() {
        return MULTIPLE_ROWS_TYPE;
    }

    @Override
    protected String getSingleRowType() {
        return SINGLE_ROW_TYPE;
    }

    @Override
    protected String getTable() {
        return DBHelper.APPS_TABLE;
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

}
