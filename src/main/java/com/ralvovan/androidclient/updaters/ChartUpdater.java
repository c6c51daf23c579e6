/*
 * Updates the download count on an existing application row for each chart record.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralvovan.androidclient.ApplicationsProvider;

import java.io.IOException;

/**
 * Handler for chart updates.
 * 
 */
public final class ChartUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/chart.dat";
  }

  @Override
	protected void handleData(Context context) throws IOException {
	  // A zero id is the whole record. Otherwise the next 4 bytes, read inside put, are the
	  // download count, so that read must stay after the id check.
	  final long id = getValue();
	  if (id != 0) {
	    Uri uri = ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, id);
      final ContentValues values = new ContentValues();
      values.put("downloads", getValue());
      context.getContentResolver().update(uri, values, null, null);
	  }
	}
}
