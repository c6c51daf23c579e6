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
 * The "popular applications" screen
 */
public class PopularActivity extends AbstractListActivity {
	
	/**
	 * The limit caps the list at the 20 most downloaded rows, so the ranks shown run from #1 to
	 * #20.
	 */
	private static final String ORDER_CLAUSE = "downloads DESC LIMIT 20";
	
	/**
	 * SQL statement used to find installable applications
	 */
	private static final String SEARCH_SQL = "lv_pubdate is not null AND (min_sdk <= ? OR min_sdk IS null)";

	/**
	 * A list adapter that prepends numbers to list elements
	 */
	private class MyListAdapter extends ApplicationListAdapter {

		public MyListAdapter(Cursor c) {
			super(PopularActivity.this, c);
		}

		/**
		 * Constructs the application title text
		 */
		@Override
		protected String getAppTitleText(Cursor cursor) {
			final String appName = cursor.getString(1);

			/*
			 * Prepend a number to the application title
			 */
	
			final StringBuilder sb = new StringBuilder(6+appName.length());
			// The capacity of 6 covers "#", " - " and a two-digit rank, which is enough for the 20
			// rows the query returns.
			sb.append("#");
			// Cursor positions start at 0, so the first row is shown as "#1 - Name".
			final int rowNumber = cursor.getPosition()+1;
			sb.append(rowNumber);
			sb.append(" - ");
			sb.append(appName);
			return sb.toString();
		}

	}

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Initialize the button bar
		 */

		ButtonUtils.configureButtons(this, ButtonUtils.SHOW_LATEST | ButtonUtils.SHOW_CATEGORIES);
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // The session opened here is closed in onStop, so each visible period of the screen is one
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Update the screen view option
		prefs.setView(PreferencesUtil.VIEW_POPULAR);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		/*
		 * Add the apps and updates menu items
		 */
		MenuUtils.addAppsAndUpdatesMenu(this, menu);
		
		return true;
	}
	
	@Override
	protected int getViewID() {
		return R.layout.popular;
	}

	@Override
	protected CursorAdapter getAdapter () {
		// Rows whose min_sdk is above this device's SDK level are left out. Rows with no min_sdk
		// are kept.
		final String[] whereArgs = {Build.VERSION.SDK};
		final Cursor cursor = managedQuery(ApplicationsProvider.CONTENT_URI, ApplicationListAdapter.RESULT_COLUMNS, SEARCH_SQL, whereArgs, ORDER_CLAUSE);
		return new MyListAdapter(cursor);
	}
	
	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return ApplicationListAdapter.ItemClickListener.INSTANCE;
	}

}
