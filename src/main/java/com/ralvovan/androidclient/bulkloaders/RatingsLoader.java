/*
 * Copies rating and ratings count from the ratings feed onto application rows already in the
 * applications table, matched by application id.
 */
package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

/**
 * Updater to add rating to the singular application record
 */
public final class RatingsLoader extends AbstractDatabaseLoader {

  protected String getUpdateURL() {
    return "http://catalog-feeds.example/raf.dat";
  }

  protected void handleData(Context context) throws IOException {
    // The id is read before the other values and turned into text because update binds selection
    // arguments as strings; for example "_id = ?" with "42" matches the row whose _id is 42.
    String appId = Long.toString(getValue());
    ContentValues values = new ContentValues();

    values.put("rating", getValue());
    values.put("ratings_count", getValue());

    database.update(DBHelper.APPS_TABLE, values, "_id = ?", new String[]{appId});
  }
}
