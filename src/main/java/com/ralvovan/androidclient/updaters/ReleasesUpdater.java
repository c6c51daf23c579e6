/*
 * Copies the latest release details onto an application's row, one record per call, using update
 * on the app id's URI.
 */
package com.ralvovan.androidclient.updaters;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralvovan.androidclient.ApplicationsProvider;

import java.io.IOException;

/**
 * Binary application release update handler for processing releases updates.
 * 
 */
public final class ReleasesUpdater extends AbstractUpdater
{
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/rel.dat";
  }

  @Override
	protected void handleData(Context context) throws IOException {
    // The fixed part is 24 bytes: 4-byte app id, 4-byte version id, 8-byte publish value, 4-byte
    // version code and 4-byte minimum SDK. The version name and package name follow, each with a
    // 1-byte length, then flags with a 2-byte length.
    final long appid = getValue(), versionid = getValue(), pub = getLongValue();
    final int code = getValue();
    final int minsdk = getValue();
    final String version = getString(1);
    final String pkg = getString(1);
    final String flags = getString(2);
    
    Uri uri = ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, appid);
    final ContentValues values = new ContentValues();
    values.put("lv_id", versionid);
    values.put("lv_pubdate", pub);
    values.put("lv_code", code);
    values.put("lv_name", version);
    values.put("min_sdk", minsdk);
    values.put("package", pkg);
    values.put("flags", flags);
    context.getContentResolver().update(uri, values, null, null);
  }
}
