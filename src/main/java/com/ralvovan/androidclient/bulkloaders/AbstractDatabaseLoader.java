package com.ralvovan.androidclient.bulkloaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvovan.androidclient.data.DBHelper;
import com.ralvovan.androidclient.updaters.AbstractUpdater;

import java.io.IOException;
import java.io.InputStream;

/**
 * Updater for a standard update file to be added to the sqlite database.  File parsing
 * is handled by {@link AbstractUpdater}.  Database transaction
 * and open/close is handled here
 */
public abstract class AbstractDatabaseLoader extends AbstractUpdater {

  protected SQLiteDatabase database;

  @Override
  public void runUpdate(Context context, InputStream stream, int progressStart) throws IOException {
    // Opened fresh on every run; the field is only usable while runUpdate is executing, because
    // the finally block closes it.
    database = new DBHelper(context).getWritableDatabase();
    database.beginTransaction();
    try {
      super.runUpdate(context, stream, progressStart);
      // Cleanup runs inside the same transaction, so if it throws, the whole load is rolled back
      // along with it.
      databaseCleanup();
      database.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful was not reached, this rolls back every row written during this
      // run.
      database.endTransaction();
      database.close();
    }
  }

  /**
   * Subclasses can override to cleanup or otherwise after successful, full load
   */
  protected void databaseCleanup() {
  }

}
