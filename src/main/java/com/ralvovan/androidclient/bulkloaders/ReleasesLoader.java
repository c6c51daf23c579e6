/*
 * Writes the latest release details from the releases feed onto existing application rows, matched
 * by the application id that starts each record.
 */
package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

/**
 * Updates to latest releases
 */
public final class ReleasesLoader extends AbstractDatabaseLoader {

  @Override
  protected String getUpdateURL() {
    return "http://catalog-feeds.example/rel.dat";
  }

  @Override
  protected void handleData(Context context) throws IOException {
    String appId = Long.toString(getValue());
    ContentValues values = new ContentValues();

    values.put("lv_id", getValue());
    // The publication date is read with getLongValue while the other numbers use getValue; its
    // column is INT(8) and is indexed as applvpub in DBHelper.
    values.put("lv_pubdate", getLongValue());
    values.put("lv_code", getValue());
    values.put("min_sdk", getValue());
    values.put("lv_name", getString(1));
    values.put("package", getString(1));
    values.put("flags", getString(2));

    // An id with no applications row updates nothing, and these release fields are not stored
    // anywhere else.
    database.update(DBHelper.APPS_TABLE, values, "_id = ?", new String[]{appId});
  }
}
