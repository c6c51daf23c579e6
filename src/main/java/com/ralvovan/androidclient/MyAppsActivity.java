/*
 * Lists the user's own applications, those whose status is above zero, and keeps that status
 * current by running LoginChecker. A refresh can come from the button, the menu or a pending
 * purchase flag found on resume; it starts a new checker with this Activity as listener.
 * startingCheckin shows a progress dialog, and reportResult dismisses it, requeries the list and
 * clears the purchase flag; while the Activity is in the foreground, it also shows a dialog for a
 * bad, unchecked or no-network result. On resume, a missing credentials row leads to a dialog that
 * opens settings or closes the screen.
 */
package com.ralvovan.androidclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;

import com.ralvovan.androidclient.LoginChecker.OnLoginCheckListener;
import com.ralvovan.androidclient.utils.ButtonUtils;
import com.flurry.android.FlurryAgent;

/**
 * Lists the applications owned by the user.
 */
public final class MyAppsActivity extends AbstractListActivity implements
        LoginChecker.OnLoginCheckListener {

    /** ID for the dialog that is shown whilst the user is being checked. */
    private static final int CHECKING_DIALOG_ID = 1;

    /** ID for the dialog that is shown if the user's login is bad. */
    private static final int LOGIN_FAILED_DIALOG_ID = 2;

    /** ID for the dialog that is shown if the user's login is unknown. */
    private static final int LOGIN_UNKNOWN_DIALOG_ID = 3;

    /** ID of the Dialog displayed when the user hasn't set up their login details yet. */
    private static final int NO_LOGIN_DETAILS = 4;

    /** ID of the Dialog displayed when the user doesn't have access to the network. */
    private static final int NO_NETWORK = 5;

    /** Key used for storing whether a purchase has been started and the list needs refreshing. */
    public static final String KEY_PURCHASE_WAITING = "purchase_started";

    /** The SQL query for this list. */
    private static final String SEARCH_SQL = "status > 0 AND (min_sdk <= ? OR min_sdk IS null)";

    /** The ordering for the search results in the ListView. */
    private static final String ORDER_CLAUSE = "name ASC";

    /** Whether this Activity is currently paused. */
    private boolean paused = true;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        final Button refreshButton = (Button) findViewById(R.id.refreshButton);
        // The button and the menu item both call refresh, so either starts a full check.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                refresh();
            }
        });

        // Passing 0 requests none of the optional navigation buttons.
        ButtonUtils.configureButtons(this, 0);
        // INVISIBLE hides the search button but keeps the space it takes in the layout.
        findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so a check that finishes from here on may show its result dialog.
        paused = false;

        /** Check whether the user has login details, and whether a purchase has been started. */
        try {
            boolean loginOK = false;
            // A null projection makes CredentialsProvider return email and password; only whether
            // a row exists matters here.
            final Cursor credentials = this.getContentResolver().query(
                    CredentialsProvider.CONTENT_URI, null, null, null, null);
            try {
                // moveToNext is true when at least one credentials row exists, so any stored row
                // counts as logged in without its values being checked.
                loginOK = credentials.moveToNext();
            } finally {
                // The cursor is closed even if moveToNext throws.
                credentials.close();
            }

            if (loginOK) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The flag defaults to false, so a refresh on resume happens only after true has
                // been stored under KEY_PURCHASE_WAITING.
                if (prefs.getBoolean(KEY_PURCHASE_WAITING, false)) {
                    // Clear the flag, and start checking all the user's applications again.
                    final SharedPreferences.Editor edit = prefs.edit();
                    // The flag is cleared and committed before the check starts, so resuming again
                    // while it runs does not start a second check.
                    edit.putBoolean(KEY_PURCHASE_WAITING, false);
                    edit.commit();
                    refresh();
                }
            } else {
                super.showDialog(NO_LOGIN_DETAILS);
            }
        } catch (Exception e) {
            Log.e("RalvoVan", "Error checking login", e);
            // Any failure in the query or in reading it, such as a null cursor, is treated like
            // missing credentials.
            super.showDialog(NO_LOGIN_DETAILS);
        }
    }

    @Override
    public void onPause() {
        // Set before the superclass call, so a result arriving from now on skips its dialog.
        paused = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Builds each dialog the first time showDialog asks for its ID; the Activity keeps the result
     * and reuses it for later calls with that ID.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog aDialog;

        switch (id) {
            case CHECKING_DIALOG_ID :
                final LayoutInflater inflater = getLayoutInflater();
                // The progress dialog's body comes from the contacting_aas layout.
                final View dialogContent = inflater.inflate(R.layout.contacting_aas,
                        (ViewGroup) findViewById(R.id.contacting_aas_root));

                aDialog = new AlertDialog.Builder(this)
                    .setView(dialogContent)
                    .create();
                break;
            case LOGIN_FAILED_DIALOG_ID :
                // A null listener on OK means the button only closes the dialog.
                aDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.login_incorrect)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            case LOGIN_UNKNOWN_DIALOG_ID :
                aDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.login_unknown)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            case NO_LOGIN_DETAILS :
                aDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.not_loggedin)
                    .setMessage(R.string.not_loggedin_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // OK sends the user to SettingsActivity to enter credentials; when
                            // they come back, onResume checks again.
                            final Intent settings = new Intent(MyAppsActivity.this, SettingsActivity.class);
                            startActivity(settings);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Cancel closes this screen rather than leaving it open without
                            // credentials.
                            finish();
                        }
                    })
                    .create();
                break;
            case NO_NETWORK :
                aDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.no_network_text)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            default :
                // Unknown IDs are passed to the superclass.
                aDialog = super.onCreateDialog(id);
        }

        return aDialog;
    }

    @Override
    protected int getViewID() {
        return R.layout.myapps;
    }

    @Override
    protected CursorAdapter getAdapter() {
        // Build.VERSION.SDK fills the ?, so only applications whose min_sdk is null or not above
        // this device's level appear.
        final String[] params = new String[] {Build.VERSION.SDK};
        // managedQuery gives a cursor the Activity manages; reportResult requeries this same
        // cursor after each check.
        final Cursor cursor = managedQuery(ApplicationsProvider.CONTENT_URI,
            ApplicationListAdapter.RESULT_COLUMNS, SEARCH_SQL,
            params, ORDER_CLAUSE);

        return new ApplicationListAdapter(this, cursor);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return ApplicationListAdapter.ItemClickListener.INSTANCE;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu item runs the same refresh as the button.
        menu.add(R.string.titleRefresh)
            .setIcon(android.R.drawable.ic_menu_rotate)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    refresh();
                    return true;
                }
            });

        return true;
    }

    /**
     * Refresh the list of the user's applications.
     */
    private void refresh() {
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once; this Activity serves as both the context and the listener.
        final LoginChecker aTask = new LoginChecker(this, this);
        aTask.execute((Void[]) null);
    }

    /* (non-Javadoc)
     * @see com.ralvovan.androidclient.LoginChecker.OnLoginCheckListener#startingCheckin()
     */
    @Override
    public void startingCheckin() {
        // Called from the task's onPreExecute on the UI thread, before the network work starts.
        showDialog(CHECKING_DIALOG_ID);
    }

    /* (non-Javadoc)
     * @see com.ralvovan.androidclient.LoginChecker.OnLoginCheckListener#reportResult(int)
     */
    @Override
    public void reportResult(final int response) {
        // Skipped when the Activity is finishing, so no dismissal is tried on a closing window.
        if (!isFinishing()) {
            dismissDialog(CHECKING_DIALOG_ID);
        }

        // Requery picks up the status values the check wrote into the applications table.
        adapter.getCursor().requery();

        /** The check has run, so clear the purchase flag. */
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared after every check, whatever the result.
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_PURCHASE_WAITING, false);
        edit.commit();

        // Result dialogs are shown only while resumed; a result that arrives while paused gets no
        // dialog, though the list is still requeried.
        if (!paused) {
            switch (response) {
                case OnLoginCheckListener.STATUS_BAD : showDialog(LOGIN_FAILED_DIALOG_ID);
                    break;
                case OnLoginCheckListener.STATUS_UNCHECKED : showDialog(LOGIN_UNKNOWN_DIALOG_ID);
                    break;
                case OnLoginCheckListener.STATUS_NO_NETWORK : showDialog(NO_NETWORK);
                    break;
                // STATUS_OK needs no dialog; the refreshed list is the result.
                default : break;
            }
        }
    }
}
