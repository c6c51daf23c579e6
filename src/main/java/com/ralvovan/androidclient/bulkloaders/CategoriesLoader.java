/*
 * Reads category records from the categories feed and inserts them into the categories table,
 * using the database that AbstractDatabaseLoader opened and holds in a transaction.
 */
package com.ralvovan.androidclient.bulkloaders;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;

import com.ralvovan.androidclient.data.DBHelper;

import java.io.IOException;

/**
 * Inserts categories into the categories table.  Records with an empty name are skipped
 */
public final class CategoriesLoader extends AbstractDatabaseLoader {

  protected String getUpdateURL() {
    return "http://catalog-feeds.example/categories.dat";
  }

  protected void handleData(Context context) throws IOException {
    ContentValues values = new ContentValues();

    values.put(BaseColumns._ID, getValue());
    values.put("parent_id", getValue());
    values.put("name", getString(1));
    // Only a record with a non-empty name is inserted; a duplicate _id makes SQLiteDatabase.insert
    // return -1 instead of throwing, so that record is left out and the load goes on.
    if (values.getAsString("name").length() != 0) {
      database.insert(DBHelper.CATS_TABLE, null /*nullColumnHack */, values);
    }
  }
}
