/*
 * Shows categories as a two-level expandable list. Groups are categories whose parent_id is 0 and
 * whose count is above zero, and children are the subcategories of an expanded group, fetched on
 * demand by the adapter with the same selection and the group's _id as parent. Both levels display
 * as name followed by count in parentheses. Tapping a child opens CategoryApplicationsActivity
 * with the child's row id, and onStart and onStop open and close an analytics session.
 */
package com.ralvovan.androidclient;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.MenuUtils;
import com.ralvovan.androidclient.utils.PreferencesUtil;
import com.flurry.android.FlurryAgent;

/**
 * List the all top-level categories within Android Applications.
 */
public class CategoryActivity extends AbstractExpandableListActivity {

    /** The columns returned from the Categories provider.  */
    public static final String[] COLUMNS = new String[] { "_id", "count", "name" };

    /** The sort order: names of categories in alphabetical order. */
    private static final String ORDER_CLAUSE = "name ASC";

    /** The SQL selection for getting only the popular subcategories of a parent category */
    public static final String POP_SQL = "count > 0 AND parent_id = ?";

    /** The Listener for when the user clicks on a category. */
    private final static MyOnChildClickListener CC_LISTENER = new MyOnChildClickListener();

    /** Reusable adapter for all categories. */
    private transient MyListAdapter adapter;

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // The flags are OR-ed, so the Latest and Popular navigation buttons are shown; this screen
        // itself is the categories view.
        ButtonUtils.configureButtons(this, ButtonUtils.SHOW_LATEST | ButtonUtils.SHOW_POPULAR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session that onStop ends, so each visible period counts as one
        // session.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores VIEW_CATEGORIES as the current view in the preferences on every resume, not only
        // on creation.
        prefs.setView(PreferencesUtil.VIEW_CATEGORIES);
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
     * @see AbstractExpandableListActivity#getViewID()
     */
    @Override
    protected int getViewID() {
        return R.layout.categories;
    }

    /**
     * @see AbstractExpandableListActivity#getAdapter()
     */
    @Override
    protected MyListAdapter getAdapter() {
        // The adapter is built once and reused on later calls; the lock keeps two callers from
        // each running the query.
        synchronized (this) {
            if (null == adapter) {
                // A parent_id of "0" selects top-level categories, and POP_SQL also leaves out
                // empty ones whose count is 0.
                final String[] params = new String[] { "0" };
                // managedQuery ties the group cursor to this Activity's lifecycle, unlike the
                // child cursors from getCursorForCategory.
                final Cursor cursor = managedQuery(CategoriesProvider.CONTENT_URI, COLUMNS,
                        POP_SQL, params, ORDER_CLAUSE);
                adapter = new MyListAdapter(cursor);
            }
        }
        return adapter;
    }

    @Override
    protected ExpandableListView.OnChildClickListener getChildClickListener() {
        return CC_LISTENER;
    }

    /** Returns the Cursor for all of the subcategories of the specified category */
    private Cursor getCursorForCategory(final int categoryID) {
        // The ID is bound as the parent_id argument, so the cursor holds only non-empty direct
        // subcategories, sorted by name.
        final String[] params = new String[] { Integer.toString(categoryID) };
        return getContentResolver().query(CategoriesProvider.CONTENT_URI, COLUMNS, POP_SQL, params, ORDER_CLAUSE);
    }

    /** Adapter for binding Cursors to the CategoryActivity's ExpandableListView */
    private class MyListAdapter extends ResourceCursorTreeAdapter {

        public MyListAdapter(final Cursor c) {
            // Groups use the category_details layout and children the subcategory_details layout;
            // both must contain the R.id.category TextView that bindView fills.
            super(CategoryActivity.this, c, R.layout.category_details, R.layout.subcategory_details);
        }

        @Override
        public void bindGroupView(final View view, final Context context, final Cursor cursor,
                final boolean isExpanded) {
            bindView(view, cursor);
        }

        @Override
        public void bindChildView(final View view, final Context context, final Cursor cursor,
                final boolean isLastChild) {
            bindView(view, cursor);
        }

        public void bindView(final View view, final Cursor cursor) {
            final StringBuilder nameBuilder = new StringBuilder(32);
            // Indexes follow COLUMNS: 2 is name and 1 is count, so a row named Games with count 12
            // shows as "Games (12)".
            nameBuilder.append(cursor.getString(2)).append(" (").append(cursor.getInt(1)).append(')');
            ((TextView) view.findViewById(R.id.category)).setText(nameBuilder.toString());
        }

        @Override
        protected Cursor getChildrenCursor(final Cursor groupCursor) {
            // Column 0 is _id, so expanding a category with _id 5 lists the rows whose parent_id
            // is 5.
            return getCursorForCategory(groupCursor.getInt(0));
        }
    }

    /** Listener that's called when the user selects an ExpandableListView child (subcategory). */
    private static class MyOnChildClickListener implements ExpandableListView.OnChildClickListener {
      @Override
      public boolean onChildClick(final ExpandableListView lv, final View view,
              final int groupPos, final int childPos, final long id) {
          // The id argument is the child's row id, which the cursor tree adapter takes from the
          // _id column, so it is a subcategory ID.
          final Intent categoryDetailsIntent = new Intent(lv.getContext(), CategoryApplicationsActivity.class);
          // Put as a long, matching CategoryApplicationsActivity's getLongExtra, which falls back
          // to -1 when the extra is absent.
          categoryDetailsIntent.putExtra("com.ralvovan.category_id", id);
          lv.getContext().startActivity(categoryDetailsIntent);
          // Returning true marks the click as handled.
          return true;
      }
    }
}
