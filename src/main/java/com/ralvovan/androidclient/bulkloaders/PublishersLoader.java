/*
 * Inserts publisher records, each an id and a name, from the publisher feed into the publishers
 * table, with no check on the name and no update of rows already there.
 */
package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

public final class PublishersLoader extends AbstractDatabaseLoader {

  protected String getUpdateURL() {
    return "http://catalog-feeds.example/puf.dat";
  }

  protected void handleData(Context context) throws IOException {
    ContentValues values = new ContentValues();
    values.put(BaseColumns._ID, getValue());
    values.put("name", getString(1));
    // A duplicate _id makes insert return -1 rather than throw, so that record is dropped and the
    // load continues.
    database.insert(DBHelper.PUBS_TABLE, null /*nullColumnHack */, values);
  }
}
