package com.ralvovan.androidclient.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralvovan.androidclient.UpdatesProvider;

/**
 * Reads and writes each table's feed URL and last serial through UpdatesProvider, keyed on the
 * dbtable column.
 */
public final class UpdatesManager {

  private static final String PRIMARY_KEY = "dbtable";
  private static final String PRIMARY_KEY_QUERY = PRIMARY_KEY + " = ?";
  private static final String[] URL_COLUMNS = {"url" };
  private static final String[] UPDATE_COLUMNS = {"timestamp"};

  private Context context;

  public UpdatesManager(Context context) {
    this.context = context;
  }

  /**
   * Fetches the feed URL stored for a table.  Null if record doesn't exist
   */
  public String getUpdateURLForTable(String table) {
    // dbtable is the primary key, so at most one row matches, and only the first is read.
    Cursor cursor = context.getContentResolver().query(UpdatesProvider.CONTENT_URI, URL_COLUMNS, PRIMARY_KEY_QUERY, new String[]{table}, null /*sortorder */);
    try {
      if (!cursor.moveToNext()) return null;
      return cursor.getString(0);
    } finally {
      cursor.close();
    }
  }

  /**
   * Fetches most recent datastore database serial. Returns -1 if not found.
   */
  public long getLastUpdateSerialForTable(String table) {
    Cursor cursor = context.getContentResolver().query(UpdatesProvider.CONTENT_URI, UPDATE_COLUMNS, PRIMARY_KEY_QUERY, new String[]{table}, null /*sortorder */);
    try {
      // A missing record gives -1, which callers can tell apart from any stored serial that is
      // zero or above.
      if (!cursor.moveToNext()) return -1L;
      return cursor.getLong(0);
    } finally {
      cursor.close();
    }
  }

  /**
   * Updates current datastore serial.  Creates
   * a record if not found
   */
  public void setLastUpdateSerialForTable(String table, long serial) {
    ContentValues values = new ContentValues();
    values.put("timestamp", serial);
    // The update is tried first. Zero changed rows means no record exists yet, so one is inserted
    // instead.
    int updated = context.getContentResolver().update(UpdatesProvider.CONTENT_URI, values, PRIMARY_KEY_QUERY, new String[]{table});
    if (updated == 0) {
      // The key is added only for the insert, so updates never rewrite dbtable. A record created
      // here has no url.
      values.put(PRIMARY_KEY, table);
      context.getContentResolver().insert(UpdatesProvider.CONTENT_URI, values);
    }
  }

  /**
   * Stores the feed URL for a table.  Creates a record if not found
   */
  public void setUpdateURLForTable(String table, String url) {
    ContentValues values = new ContentValues();
    values.put("url", url);
    int updated = context.getContentResolver().update(UpdatesProvider.CONTENT_URI, values, PRIMARY_KEY_QUERY, new String[]{table});
    if (updated == 0) {
      // The key is added only for the insert. A record created here has no timestamp until a
      // serial is set.
      values.put(PRIMARY_KEY, table);
      context.getContentResolver().insert(UpdatesProvider.CONTENT_URI, values);
    }
  }
}
