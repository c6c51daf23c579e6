/*
 * Inserts one category per record, keyed by the id in the URI, storing its parent id and its name.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralvovan.androidclient.CategoriesProvider;

import java.io.IOException;

/**
 * Application category update handler for using AND App Store updates.
 * 
 */
public final class CategoriesUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/categories.dat";
  }
  
  @Override
  protected void handleData(Context context) throws IOException {
    // Layout: a 4-byte id, a 4-byte parent id, then a name with a 1-byte length. A record with an
    // empty name is consumed but not inserted.
    final int id = getValue();
    final int parentID = getValue();
    final String name = getString(1);
    
    if (name.length() > 0) {
      Uri uri = ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, id);
      final ContentValues values = new ContentValues();
      values.put("parent_id", parentID);
      values.put("name", name);
      context.getContentResolver().insert(uri, values);
    }
  }
}
