/*
 * Downloads a binary file and passes it, one record at a time, to a subclass that writes each
 * record through a content resolver. performUpdate fetches the address from getUpdateURL and hands
 * the response stream to runUpdate. runUpdate reads the 4-byte payload size into size and
 * remaining, then calls handleData until remaining reaches zero. The get* readers share the stream
 * and the remaining counter, and each one subtracts the bytes it consumes, so handleData must read
 * its whole record through them for the loop to end at the end of the payload.
 */
package com.ralvovan.androidclient.updaters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base class for updaters which download a binary data file and store its records.
 * <p>
 * The file starts with a 4 byte big endian payload size, followed by the records.
 * Numbers are big endian; strings are UTF-8 with a length prefix.
 */
public abstract class AbstractUpdater
{
	/**
	 * Scratch buffer for numeric reads of up to 8 bytes, and also the lock that guards it.
	 */
	private final byte[] readBuffer = new byte[8];
  
  protected int size;
  protected int remaining;
  protected InputStream stream;
  
  public AbstractUpdater() {
  }
  
	public void runUpdate(Context context, InputStream is, int progressStart) throws IOException {
	  stream = is;
	  // readSize leaves remaining untouched, so size counts only the record bytes that follow the
	  // 4-byte header.
	  size = remaining = readSize();
	  
	  //Inform the UI thread so the user knows we're working on something.
    Intent intent = new Intent("com.funkyandroid.ralvovan.UPDATE_PROGRESS");
	  intent.putExtra("level", progressStart);
	  context.sendBroadcast(intent);
	  
	  //Record data into the database, raising the progress level every twelfth of the data.
	  int chunk = size / 12, num = size - chunk, level = 0;
	  while (isDataAvailable()) {
	    handleData(context);
	    if (remaining < num) {
  	    intent.putExtra("level", progressStart + (level += 1));
 	      context.sendBroadcast(intent);
	      num -= chunk;
	    }
	    Thread.yield();
	  }
	}
	
	protected int getBytesRemaining() {
	  return remaining;
	}
	
	protected boolean isDataAvailable() {
	  return remaining > 0;
	}
	
  protected int readSize() throws IOException {
    synchronized(readBuffer) {
      readFull(readBuffer, 4);
      return ((readBuffer[0] & 0xff) << 24) + ((readBuffer[1] & 0xff) << 16) 
          + ((readBuffer[2] & 0xff) << 8) + (readBuffer[3] & 0xff);
    }
  }
  
  /**
   * Builds a big-endian unsigned value, so bytes 0x01 0x02 with bytes=2 give 258. The XOR works as
   * an OR because each shift leaves the low 8 bits zero. bytes must fit the 8-byte buffer, and
   * only 4 fit the int.
   */
  protected int getValue(int bytes) throws IOException {
    int value;
    synchronized(readBuffer) {
      readFull(readBuffer, bytes);
      value = 255 & readBuffer[0];
      for (int n = 1; n < bytes; n++) {
        value <<= 8; value ^= 255 & readBuffer[n]; 
      }
    }
    remaining -= bytes;
    return value;
  }
	
	protected int getValue() throws IOException {
	  remaining -= 4;
	  synchronized(readBuffer) {
	    readFull(readBuffer, 4);
	    return ((readBuffer[0] & 0xff) << 24) + ((readBuffer[1] & 0xff) << 16) 
	        + ((readBuffer[2] & 0xff) << 8) + (readBuffer[3] & 0xff);
	  }
	}
	
	/**
	 * The long masks keep each byte's bits when it is shifted past 31 places.
	 */
	protected long getLongValue() throws IOException {
	  remaining -= 8;
	  synchronized(readBuffer) {
	    readFull(readBuffer, 8);
	    return ((readBuffer[0] & 0xffL) << 56) + ((readBuffer[1] & 0xffL) << 48) 
	        + ((readBuffer[2] & 0xffL) << 40) + ((readBuffer[3] & 0xffL) << 32) 
	        + ((readBuffer[4] & 0xffL) << 24) + ((readBuffer[5] & 0xffL) << 16) 
	        + ((readBuffer[6] & 0xffL) << 8) + (readBuffer[7] & 0xffL);
	  }
	}
	
	private static final String EMPTY_STRING = "";
	
	/**
	 * remaining falls by headerSize plus the string length, and a zero length reads no body.
	 */
	protected String getString(int headerSize) throws IOException {
	  final int length = getValue(headerSize);
	  final String result;
	  if (length == 0)
	    result = EMPTY_STRING;
	  else {
	    //required for byte buffers longer than 8 bytes. 
      final byte[] b = new byte[length];
      readFull(b, length);
      remaining -= length; 
      result = new String(b, "UTF-8");
	  }
    return result;
	}
	
  /**
   * Loops because read may return fewer bytes than asked, and hitting end of stream first throws.
   * It leaves remaining for the callers to adjust.
   */
  private void readFull(byte[] b, int length) throws IOException {
    int offset = 0;
    do {
      final int read = stream.read(b, offset, length - offset);
      if (read < 0) {
        throw new EOFException("Unexpected end of update data");
      }
      offset += read;
    } while (offset < length);
  }
  
	protected abstract String getUpdateURL();
	
	/**
	 * Does nothing when the URL is null, and a non-200 status is only logged. IO errors from the
	 * request or from runUpdate propagate, and the connection manager is shut down in every case.
	 */
	public void performUpdate(Context context, int progressStart) throws IOException {
	  final HttpClient client = new DefaultHttpClient();
	  final String currentURL = getUpdateURL();
	  if (currentURL != null) {
	    final HttpGet request = new HttpGet(currentURL);
      try {
        final HttpResponse response = client.execute(request);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
          final InputStream is = new BufferedInputStream(response.getEntity().getContent(), 2048);
          try {
            runUpdate(context, is, progressStart);
          }
          finally {
            response.getEntity().consumeContent();
            if (is != null) {
              try {
                is.close();
              } catch (final Exception ignored) {
                Log.e("AppStore", "Error closing stream");
              }
            }
          }
        } else {
          Log.e("RalvoVan", "Error returned trying to get " + currentURL + " : " + 
              response.getStatusLine().getStatusCode());
        }
      } finally {
        client.getConnectionManager().shutdown();
      }
	  }
	}
	
  /**
   * Handle the next record of data
   * @param context Context which provides access to the database.
   * @throws IOException Thrown on remote communication errors.
   */
  protected abstract void handleData(Context context) throws IOException;

  protected static final String[] ID_COLS = new String[] {"_id"};
  protected static final String ID_CLAUSE = "_id = ?";
}
