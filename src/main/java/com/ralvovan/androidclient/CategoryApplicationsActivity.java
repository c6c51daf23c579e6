package com.ralvovan.androidclient;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.CategoryUtils;
import com.ralvovan.androidclient.utils.MenuUtils;
import com.flurry.android.FlurryAgent;

/**
 * Lists the applications in a particular category.
 *
 * Invoked by {@link CategoryActivity}, which determines the category ID and passes that to this Activity
 * as an Intent extra.
 */
public class CategoryApplicationsActivity extends AbstractListActivity {

    /** The columns that will be displayed for each application being returned. */
    public static final String[] RESULT_COLUMNS = new String[] { "_id", "name", "pub_id", "rating", "pricing" };

    /** The ordering clause for displaying the applications in this category. */
    private static final String ORDER_CLAUSE = "UPPER(name) ASC";

    /** The SQL query for finding applications matching a certain category. */
    private static final String SEARCH_QUERY =
        "category_id = ? AND lv_pubdate is not null AND (min_sdk <= ? OR min_sdk IS null)";

    /** The TextView to display the name of the requested category on. */
    private transient TextView title;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        title = (TextView) findViewById(R.id.categoryName);
        ButtonUtils.configureButtons(this, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        final long requestedCatId = getCategoryId();
        title.setText(CategoryUtils.getNameForId(this, requestedCatId));
        final long currentCatId = prefs.getCurrentCategory();

        if (requestedCatId != currentCatId) {
            this.changeAdapterCursor(adapter, getCursor(requestedCatId));
            prefs.setCurrentCategory(requestedCatId);
        }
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
     * Changes the Cursor backing the provided adapter, and ensured that the old Cursor is closed,
     * and its Activity's references to it are removed.
     */
    private void changeAdapterCursor(final CursorAdapter adapter, final Cursor cursor) {
        final Cursor oldCursor = adapter.getCursor();
        if (null != oldCursor && !oldCursor.isClosed()) {
            stopManagingCursor(oldCursor);
            oldCursor.close();
        }
        adapter.changeCursor(cursor);
    }

    /**
     * Retrieve the ID of the category specified in the Intent that started the Activity,
     * falling back to the current category stored in the preferences.
     *
     * @return the ID of the category whose information should be found.
     */
    private long getCategoryId() {
        long requestedCatId = super.getIntent().getLongExtra("com.ralvovan.category_id", -1);
        if (requestedCatId == -1) {
            requestedCatId = prefs.getCurrentCategory();
        }
        return requestedCatId;
    }

    /** Returns the Cursor listing the requested category */
    private Cursor getCursor(final long requestedCatId) {
        final String[] params = new String [] { Long.toString(requestedCatId), Build.VERSION.SDK };
        return getContentResolver().query(ApplicationsProvider.CONTENT_URI,
                RESULT_COLUMNS, SEARCH_QUERY, params, ORDER_CLAUSE);
    }

    @Override
    protected int getViewID() {
        return R.layout.category;
    }

    @Override
    protected CursorAdapter getAdapter() {
        return new ApplicationListAdapter(this, getCursor(getCategoryId()));
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return ApplicationListAdapter.ItemClickListener.INSTANCE;
    }

}
