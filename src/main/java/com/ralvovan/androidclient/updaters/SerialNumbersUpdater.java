/*
 * Reads the payload as an array of longs, which callers fetch with getSerialNumbers after
 * runUpdate.
 */
package com.ralvovan.androidclient.updaters;

import android.content.Context;

import com.ralvovan.androidclient.data.UpdatesManager;

import java.io.IOException;

/**
 * Serial number update handler.
 * 
 */
public final class SerialNumbersUpdater extends AbstractUpdater
{
  private transient long[] serialNumbers;
  
  @Override
  protected String getUpdateURL() {
    return "http://ralvovan.s3.amazonaws.com/serials.dat";
  }
  
  @Override
  protected void handleData(Context context) throws IOException {
    //Read in remote serial numbers for comparison.
    int size = getBytesRemaining() / 8;
    // Example: 96 bytes left gives 12 longs read in one call. More than 20 leaves the array null
    // and reads nothing. After a successful read, the current time is stored as the last update
    // serial for feed_updates.
    if (size <= 20) {
      serialNumbers = new long[size];
      for (int i = 0; i < size; i++) {
        serialNumbers[i] = getLongValue();
      }
      
      new UpdatesManager(context).setLastUpdateSerialForTable("feed_updates", System.currentTimeMillis());
    }
    else
      serialNumbers = null;
  }

  /**
   * Returns null if nothing was read or the payload held more than 20 longs.
   */
  public long[] getSerialNumbers() {
    return serialNumbers;
  }
}
