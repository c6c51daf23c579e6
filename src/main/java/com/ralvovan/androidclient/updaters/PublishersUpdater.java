/*
 * Inserts a publisher name for each record, keyed by the id in the URI.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralvovan.androidclient.PublishersProvider;

import java.io.IOException;

/**
 * App publisher update handler.
 * 
 */
public final class PublishersUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/puf.dat";
  }
  
  @Override
  protected void handleData(Context context) throws IOException {
    // Layout: a 4-byte id, then a name with a 1-byte length. An empty name is still inserted here.
    final long id = getValue();
    Uri uri = ContentUris.withAppendedId(PublishersProvider.CONTENT_URI, id);
    final ContentValues values = new ContentValues();
    values.put("name", getString(1));
    context.getContentResolver().insert(uri, values);
  }
}
