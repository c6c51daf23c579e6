/*
 * Applies download counts from the chart feed to application rows that already exist, matched by
 * the application id read first in each record.
 */
package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

/**
 * Updates apps table with download counts from the chart feed
 */
public final class ChartLoader extends AbstractDatabaseLoader {

  protected String getUpdateURL() {
    return "http://catalog-feeds.example/chart.dat";
  }

  protected void handleData(Context context) throws IOException {
    String appId = Long.toString(getValue());
    ContentValues values = new ContentValues();

    values.put("downloads", getValue());

    // This is an update only, so an id with no applications row changes zero rows and nothing is
    // inserted; counts land only on rows ApplicationLoader has already added.
    database.update(DBHelper.APPS_TABLE, values, "_id = ?", new String[]{appId});
  }
}
