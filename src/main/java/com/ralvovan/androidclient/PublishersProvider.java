/*
 * Declares the publishers content provider as an AbstractProvider subclass, handing the base class
 * its URI matcher, table name, content URI and MIME types through the overridden hooks.
 */
package com.ralvovan.androidclient;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Provides publisher information
 */
public class PublishersProvider extends AbstractProvider {
	
	/**
	 * The authority in this string must stay identical to the one registered in URI_MATCHER, or
	 * URIs built from CONTENT_URI will not match.
	 */
	private static final String CONTENT_URI_STRING = "content://com.ralvovan.publishers/";

	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

	/**
	 * Any URI not added below returns NO_MATCH.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// The bare authority matches all publishers.
		URI_MATCHER.addURI("com.ralvovan.publishers", null, URI_ALL_ROWS);
		// A single numeric segment matches one publisher. A non-digit segment gets NO_MATCH.
		URI_MATCHER.addURI("com.ralvovan.publishers", "#", URI_SINGLE_ROW);
	}
	
	/**
	 * These follow Android's vnd.android.cursor convention: dir for a row set, item for one row.
	 */
	private static final String MULTIPLE_ROWS_TYPE = "vnd.android.cursor.dir/vnd.com.ralvovan.publisher";
	
	private static final String SINGLE_ROW_TYPE = "vnd.android.cursor.item/vnd.com.ralvovan.publisher";

	@Override
	protected UriMatcher getUriMatcher () {
		return URI_MATCHER;
	}

	@Override
	protected String getTable () {
		return "publishers";
	}

	@Override
	protected Uri getContentUri () {
		return CONTENT_URI;
	}

	@Override
	protected String getSingleRowType () {
		return SINGLE_ROW_TYPE;
	}

	@Override
	protected String getMultipleRowsType () {
		return MULTIPLE_ROWS_TYPE;
	}
}
