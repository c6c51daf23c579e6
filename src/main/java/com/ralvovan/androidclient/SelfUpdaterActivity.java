/*
 * Downloads and launches an updated APK after the user agrees. Each time the screen starts, it
 * clears one notification and checks connectivity. With no connected network it shows a dialog
 * whose OK re-checks and whose Cancel goes to the home screen; otherwise it asks the user to
 * confirm the download. Confirming starts a background thread that reads an APK URL from a
 * location file, saves the APK to the app's files directory and opens it with the package-archive
 * MIME type. Each failed step posts an error dialog back to the UI thread through the shared
 * handler, and that dialog's OK restarts the network check.
 */
package com.ralvovan.androidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Activity that does self-updates.
 * 
 */
public class SelfUpdaterActivity extends Activity {

	/**
	 * Created with the activity on the UI thread, so runnables the download thread posts here run
	 * on that thread, where dialogs can be shown.
	 */
	private transient final Handler handler = new Handler();

	/** The no network dialog ID. */
	private static final int NO_NETWORK_DIALOG_ID = 1;
	private static final int CONFIRM_DOWNLOAD_DIALOG_ID = 2;
	/**
	 * Its OK button re-runs the network check, so the user can retry without restarting the
	 * screen.
	 */
	private static final int ERROR_DIALOG_ID = 3;

	/**
	 * This is a small text file, not the APK; the first line of its body is used as the address of
	 * the APK to fetch.
	 */
	private static final String DOWNLOAD_URL = "http://client.example/location.txt";
	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.self_updater);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Generate the flurry data.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		final NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with ID 1341 whenever this screen becomes visible.
		notifier.cancel(1341);
		// Running the check from onStart re-prompts every time the user returns to this screen.
		checkNetworking();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public Dialog onCreateDialog(final int dialogID) {
		final Dialog dialog;
		switch (dialogID) {
		case NO_NETWORK_DIALOG_ID:
			final View layout = this.getLayoutInflater().inflate(R.layout.no_wifi, (ViewGroup) this.findViewById(R.id.dialog_root));
			dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					checkNetworking();
				}
			}).setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Finishing and then launching the home intent takes the user out to the home
					// screen instead of back to a previous screen.
					finish();
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}).create();
			break;
		case CONFIRM_DOWNLOAD_DIALOG_ID:
			final View dialogLayout = this.getLayoutInflater().inflate(R.layout.download_agree,
					(ViewGroup) this.findViewById(R.id.dialog_root));
			dialog = new AlertDialog.Builder(this).setView(dialogLayout).setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Second step, download the APK and prompt the user
					// to
					// install it.
					final Thread downloader = new Thread(new DownloadThread(), "Self Update Downloader");
					// Runs the HTTP work on its own thread so the blocking requests do not stall
					// the UI thread.
					downloader.start();
				}
			}).setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}).create();
			break;
		case ERROR_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.selfupdate_download_error).setPositiveButton(R.string.ok,
					new OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							checkNetworking();
						}
					}).create();
			break;

		default:
			dialog = super.onCreateDialog(dialogID);
		}
		return dialog;
	}

	/**
	 * getActiveNetworkInfo returns null when there is no active network, which the test below
	 * treats like a disconnected one.
	 */
	private void checkNetworking() {
		final ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		// If we're already connected, then prompt.
		if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
			// If not, popup a dialog.
			this.showDialog(NO_NETWORK_DIALOG_ID);
		} else {
			this.showDialog(CONFIRM_DOWNLOAD_DIALOG_ID);
		}
	}

	private class DownloadThread implements Runnable {
		/**
		 * One 512-byte buffer is reused for every read of the APK stream; each runnable instance
		 * owns its own buffer.
		 */
		private final byte[] buffer = new byte[512];

		@Override
		public void run() {
			final HttpClient client = new DefaultHttpClient();
			final HttpGet locationRequest = new HttpGet(DOWNLOAD_URL);
			HttpResponse response;
			String downloadURL;
			try {
				response = client.execute(locationRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					final HttpEntity entity = response.getEntity();
					if (entity == null) {
						SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
						return;
					}
					// Only the first line is read; any further lines in the location file are
					// ignored.
					final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					try {
						downloadURL = reader.readLine();
					} finally {
						reader.close();
					}
					// Close the result entity.
					response.getEntity().consumeContent();
					// An empty location file gives no URL to download.
					if (downloadURL == null) {
						SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
						return;
					}
				} else {
					SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
					return;
				}
			} catch (final Exception ex) {
				Log.e("URL Download Error", ex.getMessage(), ex);
				SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
				return;
			}
			/*
			 * Now goto Download that Apk.
			 */
			final HttpGet downloadRequest = new HttpGet(downloadURL);
			// The same client is reused for the second request; reaching this point requires a
			// non-null URL from the first step.
			try {
				response = client.execute(downloadRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					final HttpEntity entity = response.getEntity();
					if (entity == null) {
						SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
						return;
					}
					final InputStream stream = response.getEntity().getContent();
					/*
					 * Write it to the files directory.
					 */
					final FileOutputStream fos = SelfUpdaterActivity.this.openFileOutput("RalvoVan.apk", Context.MODE_WORLD_READABLE);
					try {
						int read;
						// read returns -1 at end of stream, which ends the loop; each pass copies
						// exactly the bytes just read.
						while ((read = stream.read(buffer)) > 0) {
							fos.write(buffer, 0, read);
						}
					} finally {
						// Closing in finally releases both streams even when a read or write
						// throws, after which the catch below shows the error dialog.
						stream.close();
						fos.close();
					}
					// Close the result entity.
					entity.consumeContent();
				} else {
					SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
					return;
				}
			} catch (final Exception ex) {
				Log.e("URL Download Error", ex.getLocalizedMessage(), ex);
				SelfUpdaterActivity.this.handler.post(new ErrorNotifier());
				return;
			}
			// Rebuilds the path that openFileOutput wrote to, so the intent points at the file
			// just saved.
			final File output = new File(SelfUpdaterActivity.this.getFilesDir() + "/RalvoVan.apk");
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(output), APK_MIME_TYPE);
			SelfUpdaterActivity.this.startActivity(intent);
		}
	}

	/**
	 * Posted through the handler so that showDialog runs on the UI thread rather than on the
	 * download thread.
	 */
	private class ErrorNotifier implements Runnable {
		@Override
		public void run() {
			SelfUpdaterActivity.this.showDialog(ERROR_DIALOG_ID);
		}
	}
}
