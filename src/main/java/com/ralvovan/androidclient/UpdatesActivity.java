/*
 * Lists installed packages whose catalogue row in ApplicationsProvider carries a higher version
 * code than the installed one. Each onStart attaches a fresh MyListAdapter and runs an
 * UpdateChecker AsyncTask. In the background, that task walks every installed package and runs one
 * provider query per package name, publishing a running count for the progress bar. On the UI
 * thread, onPostExecute hides the spinner and either fills the adapter or, if nothing was found,
 * raises a dialog whose OK button closes the activity. The isPaused flag, kept by onResume and
 * onPause, decides whether that dialog may be shown.
 */
package com.ralvovan.androidclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs checking of currently installed applications against outdated entries in the local database and displays
 * the list of updates.
 */
public class UpdatesActivity extends AbstractRalvoVanActivity {

    /**
     * Passed to showDialog from onPostExecute and matched in onCreateDialog.
     */
    private static final int NO_UPDATES_DIALOG_ID = 1;

    /**
     * The single placeholder is bound to one installed package name per query.
     */
    private static final String SEARCH_SQL = "package = ?";

    /**
     * doInBackground reads columns by index (0 id, 1 name, 2 version name, 3 pricing, 4 version
     * code), so reordering this array breaks those reads.
     */
    private static final String[] RESULT_COLS = {
            "_id", // 0
            "name", // 1
            "lv_name", // 2
            "pricing", // 3
            "lv_code", // 4
            "lv_id" // 5
    };

    /**
     * Starts true so the no-updates dialog stays suppressed until onResume has run; it is only
     * touched on the UI thread.
     */
    private boolean isPaused = true;

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        final ListView informationList = (ListView) findViewById(R.id.updates);
        // Row clicks go to the shared listener from ApplicationListAdapter, which works from the
        // item id that getItemId returns.
        informationList.setOnItemClickListener(ApplicationListAdapter.ItemClickListener.INSTANCE);

        // Configure the buttons and make the "Search" button invisible.
        ButtonUtils.configureButtons(this, 0);
        // Runs after configureButtons so the hidden state is not overwritten by the shared button
        // setup.
        findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();

        // Opens an analytics session that onStop closes with onEndSession.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted under ID 1010 once the list screen is visible.
        notificationManager.cancel(1010);

        // A new adapter and check on every onStart means returning to the screen rebuilds the list
        // from scratch rather than appending to the old one.
        final MyListAdapter adapter = new MyListAdapter();
        final ListView informationList = (ListView) findViewById(R.id.updates);
        informationList.setAdapter(adapter);

        final UpdateChecker checker = new UpdateChecker(adapter);
        // An AsyncTask instance can be executed only once, hence a new checker per start.
        checker.execute();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // From here on, an empty result may raise the no-updates dialog.
        this.isPaused = false;
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        // Set before super.onPause so a result arriving during pause shows no dialog.
        this.isPaused = true;

        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(final int dialogID) {
        if (dialogID == NO_UPDATES_DIALOG_ID) {
            return new AlertDialog.Builder(this).setMessage(R.string.no_updates)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // With no updates there is nothing to show, so dismissing the message
                            // leaves the screen.
                            UpdatesActivity.this.finish();
                        }
                    }).create();
        } else {
            return super.onCreateDialog(dialogID);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int getViewID() {
        return R.layout.updates;
    }

    /**
     * Backed by an in-memory list that is filled only on the UI thread, through add from
     * onPostExecute.
     */
    private class MyListAdapter extends BaseAdapter {
        private final transient List<UpdateableApplication> apps = new ArrayList<UpdateableApplication>();
        private final transient LayoutInflater inflater;

        public MyListAdapter() {
            this.inflater = (LayoutInflater) UpdatesActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void add(final UpdateableApplication appInfo) {
            this.apps.add(appInfo);
            // Notifies after each single add, so the list redraws once per found update.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.apps.size();
        }

        public Object getItem(final int position) {
            return this.apps.get(position);
        }

        public long getItemId(final int position) {
            // The id is the catalogue _id read from column 0, not the list position.
            return this.apps.get(position).appId;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflates only when there is no recycled row; a recycled row has its fields
                // overwritten below.
                view = this.inflater.inflate(R.layout.app_update, parent, false);
            }

            final UpdateableApplication appInfo = this.apps.get(position);

            final TextView name = (TextView) view.findViewById(R.id.name);
            // Capacity is the name length plus 4, which fits the " ($)" suffix exactly: "Maps"
            // gives 8, and "Maps ($)" is 8 characters.
            final StringBuilder builder = new StringBuilder(appInfo.name.length() + 4);
            builder.append(appInfo.name);

            if (!appInfo.isFree) {
                builder.append(" ($)");
            }
            name.setText(builder.toString());

            ((TextView) view.findViewById(R.id.publisher)).setText("Version " + appInfo.newVersion);

            return view;
        }
    }

    /**
     * Takes no input, reports progress as a count of scanned packages, and returns the packages
     * that have updates.
     */
    private class UpdateChecker extends AsyncTask<Void, Integer, List<UpdateableApplication>> {
        private final MyListAdapter adapter;
        private final ProgressBar progressBar;
        /**
         * Set in doInBackground before the first publishProgress; onProgressUpdate ignores updates
         * while it is still zero.
         */
        private int packageCount = 0;

        public UpdateChecker(final MyListAdapter adapter) {
            this.adapter = adapter;
            this.progressBar = (ProgressBar) findViewById(R.id.progress_spinner);
        }

        @Override
        protected void onPreExecute() {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        protected void onProgressUpdate(final Integer... params) {
            if (this.progressBar == null || this.packageCount == 0) {
                return;
            }
            if (params.length == 0) {
                return;
            }
            // Several counts can arrive in one call, so the largest is used: (3, 7, 5) shows 7.
            Integer biggestValue = params[0];
            for (int i = 1; i < params.length; ++i) {
                if (params[i].compareTo(biggestValue) > 0) {
                    biggestValue = params[i];
                }
            }

            // The maximum is the total package count, so the bar reads, for example, 7 of 120.
            this.progressBar.setMax(this.packageCount);
            this.progressBar.setProgress(biggestValue.intValue());
        }

        protected void onPostExecute(final List<UpdateableApplication> results) {
            this.progressBar.setVisibility(View.GONE);

            if (results.isEmpty()) {
                // The dialog appears only when the activity is resumed and not closing; otherwise
                // an empty result just leaves an empty list.
                if (!UpdatesActivity.this.isPaused) {
                    if (!UpdatesActivity.this.isFinishing()) {
                        showDialog(NO_UPDATES_DIALOG_ID);
                    }
                }
            } else {
                for (final UpdateableApplication app : results) {
                    this.adapter.add(app);
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public List<UpdateableApplication> doInBackground(final Void... params) {
            final List<UpdateableApplication> updates = new ArrayList<UpdateableApplication>();

            final PackageManager packageManager = getPackageManager();
            // Activities and metadata are requested with each package, though only packageName and
            // versionCode are read below.
            final List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_META_DATA);

            if (packages != null && !packages.isEmpty()) {
                this.packageCount = packages.size();
                int count = 0;
                for (final PackageInfo packageInfo : packages) {
                    // Pre-increment makes the first package report 1 and the last report the full
                    // size, matching setMax.
                    this.publishProgress(++count);

                    final String[] packageName = {packageInfo.packageName};
                    final Cursor cursor = getContentResolver().query(ApplicationsProvider.CONTENT_URI, RESULT_COLS, SEARCH_SQL, packageName, null);
                    try {
                        if (cursor != null) {
                            // Only the first matching row is considered.
                            if (cursor.moveToNext()) {
                                final int versionCode = cursor.getInt(4);
                                // An installed version code of 12 against a catalogue version code
                                // of 14 is listed; an equal or lower catalogue code is skipped.
                                if (packageInfo != null && packageInfo.versionCode < versionCode) {
                                    final String name = cursor.getString(1);
                                    // Rows without a name are skipped so getView can build the
                                    // label from it.
                                    if (name != null) {
                                        final UpdateableApplication appInfo = new UpdateableApplication();
                                        appInfo.appId = cursor.getLong(0);
                                        appInfo.name = name;
                                        appInfo.newVersion = cursor.getString(2);
                                        // Free when pricing is null or 0; any other value counts
                                        // as paid and gets the "($)" suffix.
                                        appInfo.isFree = cursor.isNull(3) || cursor.getInt(3) == 0;
                                        updates.add(appInfo);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Closes the cursor even when a read above throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }

            // Empty when no packages were returned or none qualified, which leads onPostExecute to
            // the no-updates dialog.
            return updates;
        }

    }

    /** Holds information about a local application deemed to have an update. */
    private static class UpdateableApplication {
        public transient long appId;
        public transient String name;
        public transient String newVersion;
        public transient boolean isFree;
    }
}
