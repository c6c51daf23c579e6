/*
 * Applies per-app status values from a stream the caller supplies. getUpdateURL returns null, so
 * performUpdate makes no request.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ralvovan.androidclient.ApplicationsProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Specialized handler for user app info (i.e. purchases, installs).
 * 
 */
public final class MyAppsUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return null;
  }

  /**
   * Each record is a 4-byte app id followed by a 1-byte status, written with update on that app's
   * URI. No progress is broadcast, and any exception, such as a short stream, is logged here
   * instead of thrown, so rows already changed keep their new status.
   */
  public void runUpdate(Context context, InputStream is) throws IOException {
    stream = is;
    size = remaining = readSize();
    try {
      while (isDataAvailable()) {
        final long appid = getValue();
        final int status = getValue(1);
        Uri uri = ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, appid);
        final ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(uri, values, null, null);
      }
    }
    catch (Exception e) {
      Log.e("AppStore", "Error updating from server", e);
    }
  }
  
  /**
   * The two-argument runUpdate above parses records itself and does not call this.
   */
  @Override
  protected void handleData(Context context) throws IOException {
  }
}
