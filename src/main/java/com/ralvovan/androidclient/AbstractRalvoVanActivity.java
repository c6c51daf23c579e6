/*
 * Base screen for the client's activities that mirrors the state of the background UpdateService
 * in a progress bar. onCreate sets the subclass layout, registers three broadcast receivers for
 * update start, completion and progress, and binds to the service; onDestroy undoes each of those.
 * Every update hook, whether reached from a broadcast, the service connection or onResume, posts a
 * Runnable to the shared handler rather than touching views from the caller. Subclasses supply the
 * layout through getViewID and may override the hooks to refresh their own data, calling super to
 * keep the bar in step.
 */
package com.ralvovan.androidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.PreferencesUtil;

/**
 * Abstract activity containing common methods used by App Store application.
 * 
 */
public abstract class AbstractRalvoVanActivity extends Activity {

    /**
     * View ID dialog - About dialog.
     */
    private static final int ABOUT_DIALOG_ID = 10;

    /**
     * Start Application View.
     */
    public static final String START_VIEW_APP_ACTION = "com.ralvovan.client.ui.START_VIEW_APP";

    /**
     * Start Popular Application list.
     */
    public static final String START_CHART_ACTION = "com.ralvovan.client.ui.START_CHART";

    /**
     * Start New Application list.
     */
    public static final String START_NEW_ACTION = "com.ralvovan.client.ui.START_NEW";

    /**
     * Start Categories List.
     */
    public static final String START_CATEGORIES_ACTION = "com.ralvovan.client.ui.START_CATEGORIES";

    /**
     * Start Launcher application.
     */
    public static final String START_LAUNCHER_ACTION = "com.ralvovan.client.ui.START_LAUNCHER";

    /**
     * Start MyApps.
     */
    public static final String START_MYAPPS_ACTION = "com.ralvovan.client.ui.START_MY_APPS";

    /**
     * Start Updates screen.
     */
    public static final String START_UPDATES_ACTION = "com.ralvovan.client.ui.START_UPDATES";

    /**
     * Start Settings screen.
     */
    public static final String START_SETTINGS_ACTION = "com.ralvovan.client.ui.START_SETTINGS";

    /**
     * Start Search screen.
     */
    public static final String START_SEARCH_ACTION = "com.ralvovan.client.ui.START_SEARCH";

    /**
     * Start Self updater application.
     */
    public static final String START_SELF_UPDATER_ACTION = "com.ralvovan.client.ui.START_SELF_UPDATER";

    /**
     * Start Category screen.
     */
    public static final String START_CATEGORY_ACTION = "com.ralvovan.client.ui.START_CATEGORY";

    /**
     * Application id extra.
     */
    public static final String APP_ID_EXTRA = "com.ralvovan.APPLICATION_ID";

    /**
     * Handler.
     */
    protected final Handler handler = new Handler();

    /**
     * Preferences.
     */
    protected transient PreferencesUtil prefs;

    /**
     * Bound service.
     */
    private transient UpdateService boundService;

    /**
     * Receiver.
     */
    private transient BroadcastReceiver updatingReceiver;
 
    /**
     * Updated receiver.
     */
    private transient BroadcastReceiver updatedReceiver;
    /**
     * Update status receiver.
     */
    private transient BroadcastReceiver updateStatusReceiver;

    /**
     * Connection to the service.
     */
    private final transient ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is cast to UpdateService's own binder type to reach the service; an
            // update may already be running when the bind completes, so the bar is shown at once
            // instead of waiting for the next start broadcast.
            boundService = ((UpdateService.MyBinder) service).getService();
            if (boundService.isUpdating()) {
                updateStarted();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // With the reference cleared, onResume takes the completed branch until the service
            // reconnects.
            boundService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout comes from the subclass, so a subclass that looks up its views in onCreate
        // must call super first, as the list activities do.
        setContentView(getViewID());

        // Get preferences
        prefs = new PreferencesUtil(this);

        // Receiver for starting updates
        updatingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStarted();
            }
        };
        // Registered for the whole life of the activity rather than only while resumed, so
        // broadcasts that arrive while paused still reach the hooks.
        registerReceiver(updatingReceiver, new IntentFilter("com.funkyandroid.ralvovan.UPDATE_STARTED"));

        // Receiver for completing updates
        updatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCompleted();
            }
        };
        registerReceiver(updatedReceiver, new IntentFilter("com.funkyandroid.ralvovan.UPDATE_COMPLETED"));

        // Receiver for update status
        updateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A progress broadcast without the level extra sets the bar to 0.
                int level = intent.getIntExtra("level", 0);
                updateProgressed(level);
            }
        };
        registerReceiver(updateStatusReceiver, new IntentFilter("com.funkyandroid.ralvovan.UPDATE_PROGRESS"));

        // BIND_AUTO_CREATE creates the service if it is not running; boundService stays null until
        // onServiceConnected runs, and until then onResume takes the completed branch.
        Intent intent = new Intent(this, UpdateService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case ABOUT_DIALOG_ID:
            String versionName = null;
            StringBuilder title = new StringBuilder(64);

            // The platform's managed dialogs call onCreateDialog once per id and reuse the result,
            // so the version text is read only the first time About is shown.
            View layout = getLayoutInflater().inflate(R.layout.about, (ViewGroup) findViewById(R.id.about_root));

            try {
                // Flags of 0 return only the basic package info, which is enough for versionName;
                // for example a versionName of 1.2 produces the text "RalvoVan Client v1.2", and a
                // failed lookup leaves the text empty.
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (pinfo == null) {
                    versionName = "Unknown";
                } else {
                    versionName = pinfo.versionName;
                }
                title.append("RalvoVan Client v").append(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                title.append("");
            }
            TextView version = (TextView) layout.findViewById(R.id.version);
            version.setText(title.toString());
            // A positive button with a null listener simply dismisses the dialog.
            dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(
                    R.string.ok, null).create();
            break;
        default:
            // Any other id falls through to the Activity default.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each item consumes its own click by returning true from its listener, so no
        // onOptionsItemSelected handling is needed.
        menu.add(R.string.titleAbout)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showDialog(ABOUT_DIALOG_ID);
                        return true;
                    }
                });
        menu.add(R.string.titleSettings)
                .setIcon(android.R.drawable.ic_menu_preferences)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resolved by action string alone, so some activity must declare an intent
                        // filter for START_SETTINGS_ACTION or startActivity throws
                        // ActivityNotFoundException.
                        Intent intent = new Intent(START_SETTINGS_ACTION);
                        startActivity(intent);
                        return true;
                    }
                });
        return true;
    }

    /**
     * gets the view id to be set.
     * 
     * @return view id
     */
    protected abstract int getViewID();

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the bar on every resume, which also means subclass overrides of updateCompleted
        // run on each resume when no update is in progress.
        if (boundService != null && boundService.isUpdating()) {
            updateStarted();
        } else {
            // An update might have completed while we weren't running
            updateCompleted();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate; unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, so all three registrations in onCreate must have
        // happened.
        unbindService(serviceConnection);
        unregisterReceiver(updatingReceiver);
        unregisterReceiver(updatedReceiver);
        unregisterReceiver(updateStatusReceiver);
        super.onDestroy();
    }

    /**
     * Shows the progress bar when update started.
     */
    protected void updateStarted() {
        // The handler was created with the activity on its thread, so the Runnable runs on that
        // thread's looper.
        handler.post(new MyProgressBarStateChanger(View.VISIBLE));
    }

    /**
     * Hides the progress bar when update completed.
     */
    protected void updateCompleted() {
        handler.post(new MyProgressBarStateChanger(View.GONE));
    }

    /**
     * Sets the progress of the progress bar when updating.
     */
    protected void updateProgressed(final int level) {
        handler.post(new MyProgressBarLevelChanger(level));
    }

    /**
     * Runnable class to set the progress bar state
     */
    private class MyProgressBarStateChanger implements Runnable {
        /**
         * A View visibility constant, VISIBLE or GONE as passed by updateStarted and
         * updateCompleted.
         */
        private final transient int state;
        
        public MyProgressBarStateChanger(int state) {
            this.state = state;
        }

        @Override
        public void run() {
            View progress = findViewById(R.id.progressBar);
            // The null check lets subclasses whose layout has no progressBar view use this base
            // class without failing.
            if (progress != null) { 
                progress.setVisibility(state);
            }
        }	    
    }
    
    /**
     * Runnable class to set the progress bar level
     */
    private class MyProgressBarLevelChanger implements Runnable {
        private final transient int level;
        
        public MyProgressBarLevelChanger(int level) {
            this.level = level;
        }
        
        @Override
        public void run() {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarStatus);
            // ProgressBar clamps the value to the range 0 to its max, so out-of-range levels pin
            // the bar at an end.
            progressBar.setProgress(level);
        }        
    }
}
