package com.ralvovan.androidclient;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Content Provider for the Categories in the database.  Detects whether
 * an URI refers to categories in general, or to one particular category
 * using the URI matcher.
 */
public class CategoriesProvider extends AbstractProvider {

    /** Content URI string for the table in this ContentProvider. */
    private static final String CONTENT_URI_STRING = "content://com.ralvovan.categories/";

    /** The Content URI for the table in this ContentProvider. */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    /**
     * The MIME type of a directory of categories.
     */
    private static final String MULTIPLE_ROWS_TYPE =
        "vnd.android.cursor.dir/vnd.com.ralvovan.category";

    /**
     * The MIME type of a single category.
     */
    private final static String SINGLE_ROW_TYPE =
        "vnd.android.cursor.item/vnd.com.ralvovan.category";

    /**
     * Construct and populate the matcher for the URI's that this
     * ContentProvider understands.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.ralvovan.categories", null, URI_ALL_ROWS);
        URI_MATCHER.addURI("com.ralvovan.categories", "#", URI_SINGLE_ROW);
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
        return "categories";
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

}
