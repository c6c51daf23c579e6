package com.ralvovan.androidclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.ralvovan.androidclient.data.UpdatesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class checks whether there is a new version of the client available on the server.
 * If there is a new version, notification is given to the user
 */
public class SelfUpdateCheckerThread implements Runnable {

	/**
	 * The URL where the latest version code of the client can be queried
	 */
	private static final String DOWNLOAD_URL = "http://client.example/code";
	
	/**
	 * Number of milliseconds to wait between self update checks
	 */
	private static final long MIN_CHECK = 7*24*60*60*1000;
	
	/**
	 * The activity that owns this thread
	 */
	private final transient Activity activity;
	
	/**
	 * Constructs a self update checker thread
	 * 
	 * @param activity The activity that is constructing this thread
	 */
	public SelfUpdateCheckerThread(final Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Checks the server version of the client and notifies the user if a newer one exists
	 */
	public void run() {
		// Any failure, whether network, parsing or a missing package, is logged and dropped, so
		// run never throws.
		try {
			final UpdatesManager updatesManager = new UpdatesManager(this.activity); 
			
			// MIN_CHECK is 7*24*60*60*1000 = 604,800,000 ms, one week. This still fits in an int.
			// The check time is stored before contacting the server, so a failed fetch also
			// postpones the next try by a week.
			final long now = System.currentTimeMillis();

			/*
			 * Skip if not enough time has elapsed since the last one
			 */
			if (updatesManager.getLastUpdateSerialForTable("self_update") > now - MIN_CHECK) {
				// For example, a check three days ago means the stored time is above now minus a
				// week, so nothing happens.
				return;
			}
			
			/*
			 * Update the last check time
			 */
			updatesManager.setLastUpdateSerialForTable("self_update", now);
			
			/*
			 * Query package manager for the version of the client that is running on the device
			 */
			final PackageInfo pi = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
			// If the server fails, it returns -1, which never exceeds a non-negative versionCode,
			// so no notification follows.
			final int currentVersion = pi.versionCode;
			
			/*
			 * Get the latest version from the server
			 */
			final int latestVersion = this.getLatestVersionFromServer();
			
			/*
			 * Check for need to update
			 */
			if (currentVersion < latestVersion) {
				// Create the notification
				final Notification notification = new Notification(R.drawable.stat_app_update_available, this.activity.getText(R.string.selfupdate_update_available), System.currentTimeMillis());
				
				// Set up the pending intent
				final Intent intent = new Intent("com.ralvovan.client.ui.START_SELF_UPDATER");
				// The fixed request code and notification id 1341 mean a repeat notice replaces
				// the earlier one instead of stacking.
				final PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, intent, 0);
				
				// Construct the notification
				notification.setLatestEventInfo(this.activity, "Example Market", this.activity.getText(R.string.selfupdate_update_message), pendingIntent);
				
				// Show the notification
				((NotificationManager)this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1341, notification);
			}
		} catch (Exception e) {
			/*
			 * Log the exception, but otherwise ignore the failure
			 */
			Log.e("AAS", "Error during self update", e); 
		}
	}


	/**
	 * Get the latest version from the server
	 * 
	 * @return The latest version or -1 if it could not be obtained
	 * @throws IOException 
	 */
	private int getLatestVersionFromServer() throws IOException
	{
		final HttpClient httpClient = new DefaultHttpClient();
		final HttpGet get = new HttpGet(DOWNLOAD_URL);
		final HttpResponse response = httpClient.execute(get);
		// The value stays -1 for a non-200 status or a missing entity. An empty body also gives
		// -1, because parseInt(null) throws NumberFormatException.
		int value = -1;
		try {
			/*
			 * Check for status OK
			 */
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					try {
						value = Integer.parseInt(reader.readLine());
					} catch (final NumberFormatException e) {
						// Number format error: keep -1
						value = -1;
					} finally {
						reader.close();
					}

					// This is only reached when reading did not throw an IOException.
					response.getEntity().consumeContent();
				}
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return value;
	}
}
