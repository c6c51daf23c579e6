package com.ralvovan.androidclient;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * A content provider for the <code>feed_updates</code> table.
 */
public class UpdatesProvider extends AbstractProvider {

    /** URI to access data on the content provider. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralvovan.updates/");

    /** MIME type for a list of items from this content provider. */
    private static final String MULTIPLE_ROWS_TYPE = "vnd.android.cursor.dir/vnd.com.ralvovan.updates";

    /** MIME type for a single item from this content provider. */
    private static final String SINGLE_ROW_TYPE = "vnd.android.cursor.item/vnd.com.ralvovan.updates";

    /** URI for the content provider as a string. */
    private static final String CONTENT_URI_STRING = "content://com.ralvovan.updates/";

    /** URI matcher for this content provider. */
    private static final UriMatcher URI_MATCHER;

    /** Sets up URI matching. */
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // When using a CONTENT_URI string, this will match it and return
        // a request for all rows of the type this provider holds.
        URI_MATCHER.addURI("com.ralvovan.updates", null, URI_ALL_ROWS);

        // When using the CONTENT_URI with a row id, this will match and
        // return a single row of the type this provider holds.
        URI_MATCHER.addURI("com.ralvovan.updates", "#", URI_SINGLE_ROW);
    }

    /**
     * Gets the uri of the content provider without query parameters or fragments.
     * 
     * @return the URI for this provider.
     */
    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * Determines the mime type of a list of items.<br>
     * <br>
     * e.g. if you content uri = content://outerspace/planet/jupiter then you should return
     * vnd.android.cursor.dir/vnd.<i>yourcompanyname</i>.<i>contenttype</i> (vnd.android.cursor.dir/vnd.example.planet)
     * 
     * @return type of list
     */
    @Override
    protected String getMultipleRowsType() {
        return MULTIPLE_ROWS_TYPE;
    }

    /**
     * Determines the mime type of a single item.<br>
     * <br>
     * e.g. if you content uri = content://outerspace/planet/jupiter then you should return
     * vnd.android.cursor.item/vnd.<i>yourcompanyname</i>.<i>contenttype</i>
     * (vnd.android.cursor.item/vnd.example.planet)
     * 
     * @return type of list
     */
    @Override
    protected String getSingleRowType() {
        return SINGLE_ROW_TYPE;
    }

    /**
     * Provides the table name for a sqlite3 dataset.
     * 
     * @return table name
     */
    @Override
    protected String getTable() {
        return "feed_updates";
    }

    /**
     * Gets the url matcher for this content provider with the patterns this content provider supports.
     * 
     * @return url matcher
     */
    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }
}
