package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

/**
 * Stores data into the applications table (apps data)
 * Adds new records, does not update or delete on updates.  Use only
 * on an empty database
 */
public final class ApplicationLoader extends AbstractDatabaseLoader {

  protected String getUpdateURL() {
    return "http://catalog-feeds.example/apps5.dat";
  }

  protected void handleData(Context context) throws IOException {
    // Each get call consumes the next field from the feed, so the read order must stay: id,
    // category, publisher, name, pricing.
    ContentValues values = new ContentValues();
    values.put(BaseColumns._ID, getValue());
    values.put("category_id", getValue());
    values.put("pub_id", getValue());
    values.put("name", getString(2));
    values.put("pricing", getValue(1));

    // This is a plain insert, so a row whose _id already exists fails and is skipped rather than
    // updated.
    database.insert(DBHelper.APPS_TABLE, null /*nullColumnHack */, values);
  }
}
