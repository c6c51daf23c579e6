/*
 * Shows one catalogue application, read from ApplicationsProvider using the ID carried in the
 * launching intent, and drives one button that installs, buys or downloads it. onCreate binds to
 * ReportingDownloadService and registers a receiver for download-ended broadcasts. Each onResume
 * re-reads the row, starts two AsyncTasks that fetch the description and icon through
 * ETagCacheDownloader, and sets the button label. The fields appId, versionId, isPaid, hasBought
 * and installUri are written by onResume and the receiver, then read by the click handler and
 * setDownloadButtonText. Each fetch result carries the appId it was started for and is dropped if
 * the screen has since moved to another app. onDestroy undoes the binding and the registration.
 */
package com.ralvovan.androidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.ETagCacheDownloader;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Provides the user with details about a single application as retrieved from the local database (sourced via the feed
 * from the server). <br>
 * <br>
 * Allows the user to download that application.
 */
public class ViewAppActivity extends Activity {

    /**
     * Pairs a fetched description with the ID it was fetched for, so onPostExecute can drop
     * results for an app no longer shown.
     */
    private class DescriptionDetails {
        Long appId;
        String description;
    }

    private class DescriptionFetcher extends AsyncTask<Long, Void, DescriptionDetails> {
        /**
         * Only the starting capacity of the text buffer; longer descriptions grow it.
         */
        private static final int BUFFER_SIZE = 512;

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(final DescriptionDetails details) {
            // A null result, or one for an ID other than the current appId field, leaves the view
            // untouched.
            if (details != null && details.appId.longValue() == appId) {
                final TextView description = (TextView) findViewById(R.id.description);
                description.setText(details.description);
            }
        }

        /** {@inheritDoc} */
        @Override
        public DescriptionDetails doInBackground(final Long... params) {
            // Without an ID there is nothing to fetch; the null result is ignored by
            // onPostExecute.
            if (params.length < 1) {
                return null;
            }
            final DescriptionDetails details = new DescriptionDetails();
            details.appId = params[0];

            final ETagCacheDownloader downloader = ETagCacheDownloader.getInstance();
            try {
                // The remote name and the local cache name are both the ID plus ".desc", so ID 42
                // uses "42.desc".
                final String fileUri = BASE_DESCRIPTION_URL + details.appId + ".desc";
                final File localFile = downloader.downloadFileWithETag(ViewAppActivity.this, fileUri, details.appId
                        + ".desc");
                // When the downloader returns no file, description stays null.
                if (localFile != null) {
                    final LineNumberReader reader = new LineNumberReader(new FileReader(localFile));
                    try {
                        final StringBuilder buffer = new StringBuilder(BUFFER_SIZE);
                        String line;
                        // readLine strips line terminators, so each line gets '\n' appended again;
                        // a three-line file yields three lines, each ending in '\n'.
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                            buffer.append('\n');
                        }

                        details.description = buffer.toString();
                    } finally {
                        // Closes the reader even when reading fails.
                        reader.close();
                    }
                }
            } catch (URISyntaxException e) {
                // Failures are logged and still return the details with a null description, so the
                // ID check in onPostExecute still applies.
                Log.e("Description Fetch", "Problem fetching description ", e);
                details.description = null;
            } catch (IOException ioe) {
                Log.e("Description Fetch", "Problem fetching description ", ioe);
                details.description = null;
            }

            return details;
        }
    }

    /** Details of a returned drawable. */
    private class DrawableDetails {
        /**
         * Pairs a drawable with the ID it was fetched for, for the same stale-result check as the
         * description.
         */
        Long appId;
        Drawable drawable;
    }

    /**
     * An asynchronous task that fetches the app icon through the ETag cache, falling back to a default icon if it is
     * not available.
     */
    private class IconFetcher extends AsyncTask<Long, Void, DrawableDetails> {
        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(final DrawableDetails details) {
            // Same rule as the description: only a result for the current appId is shown.
            if (details != null && details.appId.longValue() == appId) {
                final ImageView appIcon = (ImageView) findViewById(R.id.appIcon);
                appIcon.setImageDrawable(details.drawable);
            }
        }

        /** {@inheritDoc} */
        @Override
        public DrawableDetails doInBackground(final Long... params) {
            if (params.length < 1) {
                return null;
            }
            final DrawableDetails details = new DrawableDetails();
            details.appId = params[0];

            final ETagCacheDownloader downloader = ETagCacheDownloader.getInstance();
            try {
                // ID 42 fetches and caches "42.png".
                final String fileUri = BASE_ICON_URL + details.appId + ".png";
                final File localFile = downloader.downloadFileWithETag(ViewAppActivity.this, fileUri, details.appId
                        + ".png");

                if (localFile != null) {
                    final FileInputStream iconStream = new FileInputStream(localFile);
                    try {
                        details.drawable = Drawable.createFromStream(iconStream, "src");
                    } finally {
                        iconStream.close();
                    }
                } else {
                    // With no cached file, the bundled unknown-app icon is shown instead.
                    details.drawable = getResources().getDrawable(R.drawable.ic_appicon_unknown);
                }
            } catch (URISyntaxException e) {
                // Unlike the description, fetch errors also fall back to the default icon rather
                // than leaving the field empty.
                Log.e("Icon Fetch", "Problem fetching icon ", e);
                details.drawable = getResources().getDrawable(R.drawable.ic_appicon_unknown);
            } catch (IOException ioe) {
                Log.e("Icon Fetch", "Problem fetching icon ", ioe);
                details.drawable = getResources().getDrawable(R.drawable.ic_appicon_unknown);
            }

            return details;
        }
    }

    // DIALOG IDS
    private static final int ABOUT_DIALOG_ID = 10;

    /**
     * The icon and description bases have the app ID and a file extension appended in the
     * fetchers.
     */
    private static final String BASE_ICON_URL = "http://icons.storefront.example/";
    private static final String BASE_DESCRIPTION_URL = "http://client.storefront.example/";
    /**
     * The click handler appends the app ID and, when credentials exist, a user parameter.
     */
    protected static final String PAYMENT_START_URL = "http://storefront.example/AndroidApplications/client/!buy?appId=";

    /**
     * onResume reads columns by these indexes, so their order must stay in step with those reads.
     */
    private final String[] APP_COLS = {
            "name", // 0
            "lv_name", // 1
            "description", // 2
            "pub_id", // 3
            "lv_id", // 4
            "rating", // 5
            "pricing", // 6
            "status" // 7
    };

    /**
     * Read from the intent on every onResume; -1 means the extra was missing, and the activity
     * then finishes.
     */
    private transient long appId;
    /**
     * Set to -1 when the lv_id column is null; the click handler then does nothing.
     */
    private transient long versionId;
    /**
     * Passed to the download service along with the IDs.
     */
    private transient String appName; // *needed to record downloads
    /**
     * Null until onServiceConnected runs, because binding completes asynchronously after
     * bindService.
     */
    private transient ReportingDownloadService downloadService;

    /**
     * The same connector instance must be used to unbind in onDestroy.
     */
    private final transient MyDownloadConnector downloadConnector = new MyDownloadConnector();

    /**
     * Created on the UI thread, so runnables the receiver posts through it run there.
     */
    private final Handler handler = new Handler();

    private Button downloadButton;

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.viewapp);

        // Bind to download service
        final Intent bindIntent = new Intent(this, ReportingDownloadService.class);
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(bindIntent, this.downloadConnector, Context.BIND_AUTO_CREATE);

        this.downloadButton = (Button) findViewById(R.id.downloadButton);
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Without a version ID no branch runs.
                if (versionId != -1) {
                    // A downloaded package takes priority over buying or downloading; it is opened
                    // with the package-archive MIME type, which hands it to the installer.
                    if (installUri != null) {
                        final Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setDataAndType(Uri.parse(installUri), "application/vnd.android.package-archive");
                        startActivity(promptInstall);
                    } else if (isPaid && !hasBought) {
                        // For app ID 42 this builds the payment URL ending "appId=42", followed by
                        // "&user=…" when credentials exist.
                        final StringBuilder uri = new StringBuilder();
                        uri.append(ViewAppActivity.PAYMENT_START_URL);
                        uri.append(appId);
                        try {
                            final AuthenticationController.UserCredentials credentials = AuthenticationController.getUserCredentials(ViewAppActivity.this);
                            if (credentials != null) {
                                uri.append("&user=");
                                // The username is URL-encoded as UTF-8 so characters such as
                                // spaces or '&' do not break the query: "a b" becomes "a+b".
                                uri.append(URLEncoder.encode(credentials.username, "UTF-8"));
                            }
                        } catch (Exception e) {
                            // Any failure getting credentials is logged, and the payment page
                            // still opens without the user parameter.
                            Log.e("AppStore", "Error getting/including user credentials", e);
                        }

                        // Open the payment page in the browser.
                        final Intent payment = new Intent(Intent.ACTION_VIEW);
                        payment.setDataAndType(Uri.parse(uri.toString()), "text/html");
                        startActivity(payment);

                        // Records in the shared preferences that the payment page has been opened.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewAppActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("purchase_started", true);
                        editor.commit();
                    } else {
                        // The button stays disabled until the download-ended broadcast for this
                        // app re-enables it, so the same download is not queued twice.
                        ViewAppActivity.this.downloadButton.setEnabled(false);
                        ViewAppActivity.this.downloadButton.setText(R.string.downloading);
                        // Queues the download in the bound service with the paid flag, so the
                        // service knows what it is fetching.
                        ViewAppActivity.this.downloadService.add(appId, versionId, appName, isPaid);
                    }
                }
            }
        });

        // Registers the receiver to listen to the broadcast sent when each app download is completed.
        registerReceiver(this.downloadEndedReceiver, new IntentFilter("com.ralvovan.DOWNLOAD_ENDED"));

        // Configure the buttons and make the "Search" button invisible.
        ButtonUtils.configureButtons(this, 0);
        // Hidden after the shared button setup so that setup cannot make it visible again.
        findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Re-read on each resume, so the screen always reflects the current intent.
        appId = super.getIntent().getLongExtra("com.ralvovan.APPLICATION_ID", -1);

        if (appId == -1) {
            finish();
        } else {
            // The ID is appended to the provider URI to address a single row.
            final Cursor appCursor = getContentResolver().query(ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, appId),
                    APP_COLS, null, null, null);
            try {
                // A missing row finishes the activity.
                if (appCursor.moveToNext()) {
                    // The fetches run asynchronously while the fields below are filled; their
                    // results are matched by ID when they return.
                    new DescriptionFetcher().execute(appId);
                    new IconFetcher().execute(appId);

                    appName = appCursor.getString(0);
                    ((TextView) findViewById(R.id.appName)).setText(appName);

                    final StringBuilder versionBuilder = new StringBuilder();
                    versionBuilder.append(getText(R.string.appview_version));
                    versionBuilder.append(' ');
                    versionBuilder.append(appCursor.getString(1));
                    ((TextView) findViewById(R.id.version)).setText(versionBuilder.toString());

                    // Column 3, the publisher ID, is handed to ApplicationListAdapter to fill the
                    // publisher label.
                    ApplicationListAdapter.showPublisher(this, (TextView) findViewById(R.id.publisher), appCursor.getInt(3));

                    if (appCursor.isNull(4)) {
                        versionId = -1;
                    } else {
                        versionId = appCursor.getLong(4);
                    }

                    // Set optional values
                    final RatingBar rBar = (RatingBar) findViewById(R.id.rating);

                    if (appCursor.isNull(5)) {
                        rBar.setRating(0);
                    } else {
                        // The stored value is halved for the star bar: 7 shows as 3.5 stars.
                        rBar.setRating(appCursor.getInt(5) / 2.0f);
                    }

                    // Paid only when pricing is exactly 1; null or any other value is treated as
                    // free here.
                    isPaid = !appCursor.isNull(6) && appCursor.getInt(6) == 1;
                    hasBought = false;
                    // A status of 1 marks the app as already bought.
                    if (!appCursor.isNull(7) && appCursor.getInt(7) == 1) {
                        hasBought = true;
                    }

                    // Must run after isPaid, hasBought and versionId are set, since the label
                    // depends on all three.
                    setDownloadButtonText();
                } else {
                    finish();
                }
            } finally {
                // Closes the cursor on both branches, including after finish().
                appCursor.close();
            }
        }
    }

    /**
     * Set when a downloaded package for this version is found, or by the receiver after a download
     * ends; a non-null value makes the button install.
     */
    private String installUri;
    private boolean isPaid;
    private boolean hasBought;

    /**
     * For free or bought apps, looks for "<versionId>.apk" in the app's files directory: versionId
     * 317 checks "317.apk", and if it exists, sets installUri and shows the install label.
     * Unbought paid apps get the buy label.
     */
    private void setDownloadButtonText() {
        if (!isPaid || (isPaid && hasBought)) {
            // Capacity 16 fits a typical version ID plus ".apk" without resizing.
            final StringBuilder filenameBuilder = new StringBuilder(16);
            filenameBuilder.append(versionId);
            filenameBuilder.append(".apk");
            final File apkFile = getFileStreamPath(filenameBuilder.toString());

            if (apkFile.exists()) {
                installUri = Uri.fromFile(apkFile).toString();
                downloadButton.setText(R.string.download_ready_install);
            } else {
                downloadButton.setText(R.string.downloadNow);
            }
        } else if (isPaid && !hasBought) {
            downloadButton.setText(R.string.buyNow);
        } else {
            downloadButton.setText(R.string.downloadNow);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // Undoes the binding and receiver registration made in onCreate before the activity is
        // torn down.
        super.unbindService(this.downloadConnector);
        unregisterReceiver(this.downloadEndedReceiver);

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(final int dialogID) {
        final Dialog result;
        switch (dialogID) {
            case ABOUT_DIALOG_ID:
                final String thisVersion;
                final StringBuilder message = new StringBuilder(64);

                final LayoutInflater inflater = getLayoutInflater();
                // about_root is looked up in this activity's layout and passed as the parent for
                // the about view.
                final View aboutView = inflater
                        .inflate(R.layout.about, (ViewGroup) findViewById(R.id.about_root));

                try {
                    // Reads this client's own version name for the About text.
                    final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (packageInfo == null) {
                        thisVersion = getText(R.string.appview_unknown_version).toString();
                    } else {
                        thisVersion = packageInfo.versionName;
                    }

                    message.append("RalvoVan Client v");
                    message.append(thisVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the About dialog shows an empty version line.
                    message.append("");
                }

                final TextView text = (TextView) aboutView.findViewById(R.id.version);
                text.setText(message.toString());

                // A null listener means OK simply dismisses the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(aboutView).setPositiveButton(R.string.ok,
                        null);

                result = builder.create();
                break;

            default:
                result = super.onCreateDialog(dialogID);
                break;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem mi;

        // About opens the dialog built in onCreateDialog under ABOUT_DIALOG_ID.
        mi = menu.add(R.string.titleAbout);
        mi.setIcon(android.R.drawable.ic_menu_info_details);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(final MenuItem item) {
                showDialog(ABOUT_DIALOG_ID);
                return true;
            }
        });

        mi = menu.add(R.string.titleSettings);
        mi.setIcon(android.R.drawable.ic_menu_preferences);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(final MenuItem item) {
                // Settings opens SettingsActivity on top of this screen.
                final Intent startActivity = new Intent(ViewAppActivity.this, SettingsActivity.class);
                ViewAppActivity.this.startActivity(startActivity);
                return true;
            }
        });

        // Returning true makes the menu show.
        return true;
    }

    /**
     * Registered in onCreate for the download-ended action and unregistered in onDestroy.
     */
    private final BroadcastReceiver downloadEndedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // -1 when the extra is absent; only a broadcast for the app now on screen is acted on.
            final long appId = intent.getLongExtra("appId", -1);

            if (appId == ViewAppActivity.this.appId) {
                // The broadcast's install location is kept only if localInstallUri accepts it;
                // otherwise installUri becomes null.
                installUri = localInstallUri(intent.getStringExtra("installUri"));
                if (!isFinishing()) {
                    if (ViewAppActivity.this.downloadButton != null) {
                        // Posted through the UI-thread handler; the button is refreshed and
                        // re-enabled only while the activity is not finishing.
                        ViewAppActivity.this.handler.post(new Runnable() {
                            public void run() {
                                setDownloadButtonText();
                                ViewAppActivity.this.downloadButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }

    };

    /**
     * Returns the given string unchanged only when it is a file URI whose canonical path lies
     * inside this app's files directory; any other scheme, a missing path or a path outside gives
     * null.
     */
    private String localInstallUri(final String uriString) {
        if (uriString == null) {
            return null;
        }
        final Uri uri = Uri.parse(uriString);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        try {
            // The trailing separator stops a sibling directory with the same prefix, such as one
            // named "files2", from passing the startsWith test.
            final String base = getFilesDir().getCanonicalPath() + File.separator;
            // Canonicalizing resolves ".." segments, so "<files dir>/../x.apk" resolves outside
            // the base and is rejected.
            final String path = new File(uri.getPath()).getCanonicalPath();
            return path.startsWith(base) ? uriString : null;
        } catch (IOException e) {
            // If the path cannot be resolved, the location is refused.
            Log.e("AppStore", "Problem resolving install location", e);
            return null;
        }
    }

    private class MyDownloadConnector implements ServiceConnection {
        /** {@inheritDoc} */
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to ReportingDownloadService.MyBinder to reach the service
            // instance that the download branch of the click handler uses.
            ViewAppActivity.this.downloadService = ((ReportingDownloadService.MyBinder) service).getService();
        }

        /** {@inheritDoc} */
        public void onServiceDisconnected(final ComponentName name) {
        }
    }
}
