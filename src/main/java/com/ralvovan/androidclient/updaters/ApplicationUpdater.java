/*
 * Inserts one application record per handleData call through the applications provider, at a URI
 * ending in the record's id.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralvovan.androidclient.ApplicationsProvider;

import java.io.IOException;

/**
 * Handler for updating application titles etc
 * 
 */
public final class ApplicationUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/apps5.dat";
  }
  
  @Override
  protected void handleData(Context context) throws IOException {
    // Record layout: three 4-byte ints (id, category, publisher), then a name with a 2-byte
    // length, then a 1-byte pricing value. All fields are read before the name check, so a skipped
    // record still advances remaining.
    final long id = getValue();
    final int category = getValue();
    final int publisher = getValue();
    final String name = getString(2);
    final int pricing = getValue(1);
    
    if (name.length() != 0) {
      Uri uri = ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, id);
      final ContentValues values = new ContentValues();
      values.put("category_id", category);
      values.put("pub_id", publisher);
      values.put("name", name);
      values.put("pricing", pricing);
      context.getContentResolver().insert(uri, values);
    }
  }
}
