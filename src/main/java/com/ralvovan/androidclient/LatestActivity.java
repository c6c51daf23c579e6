/*
 * Lists up to 20 applications that have a publication date, newest first, limited to those that
 * can run on this device's SDK level. The Popular and Categories navigation buttons are shown.
 * Each resume records this as the current view, and onStart and onStop open and close an analytics
 * session.
 */
package com.ralvovan.androidclient;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.MenuUtils;
import com.ralvovan.androidclient.utils.PreferencesUtil;
import com.flurry.android.FlurryAgent;

/**
 * Lists the latest applications in the AppStore.
 */
public class LatestActivity extends AbstractListActivity {

    /** The SQL query for this list. */
    private static final String SEARCH_SQL =
        "lv_pubdate is not null AND (min_sdk <= ? OR min_sdk IS null)";

    /** The ordering for the search results in the ListView. */
    private static final String ORDER_CLAUSE = "lv_pubdate DESC LIMIT 20";

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // The flags are OR-ed so both navigation buttons appear; Latest is left out as the current
        // screen.
        ButtonUtils.configureButtons(this, ButtonUtils.SHOW_POPULAR | ButtonUtils.SHOW_CATEGORIES);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.setView(PreferencesUtil.VIEW_LATEST);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuUtils.addAppsAndUpdatesMenu(this, menu);
        return true;
    }

    /**
     * @see AbstractListActivity#getViewID()
     */
    @Override
    protected int getViewID() {
        return R.layout.latest;
    }

    /**
     * @see AbstractListActivity#getAdapter()
     */
    @Override
    protected CursorAdapter getAdapter() {
        // The SDK level string fills the single ? in SEARCH_SQL; a row with min_sdk above it is
        // excluded, while a null min_sdk counts as compatible.
        final String[] params = new String[] {Build.VERSION.SDK};
        // ORDER_CLAUSE carries LIMIT 20 after the ordering, so at most 20 rows come back, and
        // managedQuery lets the Activity manage the cursor's lifecycle.
        final Cursor cursor = managedQuery(ApplicationsProvider.CONTENT_URI,
                ApplicationListAdapter.RESULT_COLUMNS, SEARCH_SQL, params,
                ORDER_CLAUSE);

        return new ApplicationListAdapter(this, cursor);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return ApplicationListAdapter.ItemClickListener.INSTANCE;
    }

}
