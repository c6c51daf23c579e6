package com.ralvovan.androidclient.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a URL to a file with ETag-cache checking. This class ensures that
 * no two downloads of the same URL happen simultaneously. If a file has
 * recently been downloaded, the previous cached version of the file will be
 * returned instead of downloading the same file again. The cache expires every
 * 15 minutes.
 * 
 */
public final class ETagCacheDownloader {

	/**
	 * 1000 * 60 * 15 = 900000 ms, which is 15 minutes.
	 */
	private static final long cacheHold = 1000L * 60L * 15L;

	/**
	 * Download a url to a file, using ETag cache if file has not changed
	 * 
	 * @param uri
	 * @param localFile
	 * @return The file that was downloaded or {@code null} in case of an error
	 */
	public File downloadFileWithETag(Context c, String uri, String localFile)
			throws URISyntaxException {
		// intern() yields one shared String object for equal URL text, so concurrent calls for the
		// same URL wait on the same monitor. Different URLs proceed in parallel. The lock is held
		// for the whole network request.
		synchronized (uri.intern()) {
			File file = new File(c.getCacheDir(), localFile);
			// A file modified within the last 900000 ms is returned without contacting the server.
			if (!file.exists() || (file.lastModified() <= System.currentTimeMillis() - cacheHold)) {
				File eTagCacheFile = new File(c.getCacheDir(), localFile
						+ ".etag");

				DefaultHttpClient client = new DefaultHttpClient();

				HttpGet method = new HttpGet(new URI(uri));

				// The ETag is sent only when the data file exists too, because a 304 reply must
				// have a local copy to return.
				if (file.exists() && eTagCacheFile.exists()) {
					try {
						method.setHeader("If-None-Match", readETag(eTagCacheFile));
					} catch (IOException e) {
						/*
						 * If we can't read the eTag cache file, then fall back
						 * to a simple download without sending the eTag.
						 */
					}
				}
				HttpResponse response = null;
				try {
					response = client.execute(method);
				} catch (Exception e) {
					/*
					 * Give up in case of an error. File can't be downloaded.
					 * User will have to wait for next time we attempt a
					 * download.
					 */
					Log.i("RalvoVan", e.getMessage());
					return null;
				}
				
				
				try {
					int statusCode = response.getStatusLine().getStatusCode();

					switch (statusCode) {
					// The existing cached file is returned as is.
					case HttpStatus.SC_NOT_MODIFIED:
						/* Cached response can be used */
						break;
					case HttpStatus.SC_OK:
						/* New version on the server - download to cache */
						try {
							FileOutputStream out = new FileOutputStream(file);
							try {
								response.getEntity().writeTo(out);
							} finally {
								out.close();
							}
						} catch (Exception e) {
							/*
							 * if we can't write for some reason drop the partial file and give up
							 */
							Log.e("RalvoVan", "Error writing " + localFile, e);
							file.delete();
							return null;
						}
						// The ETag is stored only when exactly one ETag header is present. Otherwise
						// any earlier .etag file is kept.
						Header[] eTagHeader = response.getHeaders("ETag");
						if (eTagHeader != null && eTagHeader.length == 1) {
							try {
								writeETag(eTagCacheFile, eTagHeader[0].getValue());
							} catch (Exception e) {
								Log.e("RalvoVan", "Problem writing eTag", e);
							}
						}
						break;
					default:
						Log.e("RalvoVan", "Error fetching " + uri + " - "
								+ statusCode);
						// For any other status, an older cached copy is still returned if one exists.
						return (file.exists()) ? file : null;
					}
				} finally {
					client.getConnectionManager().shutdown();
				}

			}
			
			return file;
			
		}
		
	}

	/**
	 * Reads only the first line. The line separator written by println is stripped by readLine.
	 */
	private String readETag(File cacheFile) throws IOException {
		LineNumberReader lnr = new LineNumberReader(new FileReader(cacheFile));
		try {
			return lnr.readLine();
		} finally {
			lnr.close();
		}
	}

	private void writeETag(File cacheFile, String eTag) throws IOException {
		PrintWriter pw = new PrintWriter(new FileWriter(cacheFile));
		try {
			pw.println(eTag);
		} finally {
			pw.close();
		}
	}
	
	/**
	 * The instance is created on the first getInstance call. Class initialization makes that
	 * creation thread-safe.
	 */
	private static final class INSTANCE_HOLDER {
		
		private static final ETagCacheDownloader INSTANCE =
			new ETagCacheDownloader();
	}
	
	public static ETagCacheDownloader getInstance() {
		return INSTANCE_HOLDER.INSTANCE;
	}

}
