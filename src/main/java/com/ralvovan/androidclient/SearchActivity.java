package com.ralvovan.androidclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.StringUtils;
import com.flurry.android.FlurryAgent;

/**
 * The "Search Results" screen
 */
public class SearchActivity extends AbstractRalvoVanActivity {
	
	/**
	 * Constant ID for the dialog that pops up when there is no search string
	 */
	private static final int EMPTY_SEARCH_DIALOG_ID = 1;
	
	/**
	 * Constant ID for the dialog that pops up when there are no search results
	 */
	private static final int NO_RESULTS_DIALOG_ID = 2;

	/**
	 * The order in which the results are sorted 
	 */
	private static final String ORDER_CLAUSE = "UPPER(name) ASC";
	
	/**
	 * The SQL used for finding installable applications based on the search criteria
	 */
	private static final String SEARCH_SQL = "lv_pubdate is not null AND (name LIKE ? OR description LIKE ?) AND (min_sdk <= ? OR min_sdk IS null)";

	/**
	 * The search text entry box
	 */
	private transient EditText searchBox;
	
	/**
	 * The string that the user searched last
	 */
	private transient String lastSearchString;
	
	/**
	 * The adapter that shows the search results
	 */
	private transient ApplicationListAdapter adapter;
	
	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Initialize the button bar first, so that the search listeners below replace its own
		 */

		ButtonUtils.configureButtons(this, 0);
		
		/*
		 * Set up the search text entry field
		 */
		
		this.searchBox = (EditText)findViewById(R.id.searchField);
		
		/*
		 * Perform a search when the enter key is pressed
		 */
		
		this.searchBox.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean result = false;
				
				// onKey fires for both key down and key up. A second call finds the same
				// lastSearchString and does not query again.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					SearchActivity.this.performSearch();
					result = true;
				}
				
				return result;
			}
		});
		
		/*
		 * Set up the "Find" button
		 */
		
		final View findButton = findViewById(R.id.searchFindButton);
		
		findButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				SearchActivity.this.performSearch();
			}});
		
		/*
		 * Set up the search text entry field
		 */
		
		final EditText searchField = (EditText)findViewById(R.id.searchField);
		
		/*
		 * Perform a search when the enter key is pressed
		 */
		
		searchField.setOnKeyListener(new View.OnKeyListener() {
			
			// This is the same view as searchBox, and a view keeps only one key listener, so this
			// listener replaces the one set above.
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				boolean result = false;
				
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					SearchActivity.this.performSearch();
					result = true;
				}
				
				return result;
			}
		});

		/*
		 * Set up the list view
		 */
		this.adapter = new ApplicationListAdapter(SearchActivity.this, null);
		
		final ListView informationList = (ListView)findViewById(R.id.application_list);
		informationList.setAdapter(this.adapter);
		informationList.setOnItemClickListener(ApplicationListAdapter.ItemClickListener.INSTANCE);
		
		/*
		 * Bring up the search bar by default in this activity
		 */

		findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
		
		/*
		 * Hide the keyboard
		 */
		
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// This runs on every start, not just on create, so returning to the screen repeats the
		// intent's search.
		this.searchFromIntent(super.getIntent());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onNewIntent(final Intent intent) {
		this.searchFromIntent(intent);
	}
	
	/**
	 * Pop up a dialog
	 * 
	 * @param dialogId The dialog ID 
	 */
	@Override
	public Dialog onCreateDialog(final int dialogId) {
		final Dialog dialog;
		
		switch (dialogId) {
		case EMPTY_SEARCH_DIALOG_ID:
			/*
			 * Construct a dialog to inform the user that there is no search string
			 */

			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.search_empty_title)
			.setMessage(R.string.search_empty_main)
			.setPositiveButton(R.string.ok, null)
			.create();
			break;
		case NO_RESULTS_DIALOG_ID:
			/*
			 * Construct a dialog that informs the user that no applications were found
			 */

			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.search_results_title)
			.setMessage(R.string.search_nothing_found)
			.setPositiveButton(R.string.ok, null)
			.create();
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Start searching for applications when the activity has been given a new intent 
	 * 
	 * @param intent The new intent 
	 */
	private void searchFromIntent(final Intent intent) {
		// A null or blank extra falls back to the stored last search, and only non-blank terms are
		// stored. This path calls the query overload directly, so lastSearchString and the result
		// dialogs are not touched.
		String searchTerm = intent.getStringExtra("searchTerm");
		
		/*
		 * Save the last search string separately, or retrieve it if none was provided 
		 */
		
		if (searchTerm == null || searchTerm.trim().length() == 0) {
			searchTerm = this.prefs.getLastSearchString();
		} else {
			this.prefs.setLastSearchString(searchTerm);
		}
		
		/*
		 * Display the search term in the search box
		 */
		
		this.searchBox.setText(searchTerm);
		
		/*
		 * Perform the search right away
		 */
		
		this.performSearch(searchTerm);
	}
	
	/**
	 * Search for applications using the string in the search box, and display results
	 */
	private void performSearch() {
		final String searchString = this.searchBox.getText().toString();
		
		/*
		 * If user is looking for the same string again: if there are any results, this call would do
		 * nothing, since it's assumed that the results are already displayed.
		 * However, if there were no results found on the previous try, the dialog is displayed
		 * again to remind the user about the unsuccessful search.
		 */
		
		if (this.lastSearchString != null && this.lastSearchString.equals(searchString)) {
			// A repeated search reuses the results on screen. The dialog appears again only if
			// those results were empty.
			if (this.adapter.isEmpty()) {
				this.showDialog(NO_RESULTS_DIALOG_ID);
			}
		} else { // Search for what the user wants
			
			/*
			 * Remember this search string
			 */
			
			this.lastSearchString = searchString;

			/*
			 * Inform the user if the search string is empty
			 */
			
			if (StringUtils.isEmpty(searchString)) {
				this.showDialog(EMPTY_SEARCH_DIALOG_ID);
			} else {// Search against the local database
				
				// managedQuery returns at once with the rows, so the isEmpty check below already
				// reflects this search.
				this.performSearch(searchString);

				/*
				 * Inform the user if no results were returned
				 */
				
				if (this.adapter.isEmpty()) {
					this.showDialog(NO_RESULTS_DIALOG_ID);
				}
				
				/*
				 * Save the search string for later use
				 */
				this.prefs.setLastSearchString(searchString);
			}
		}
	}

	/**
	 * Perform an internal database search
	 */
	private void performSearch(final String searchString) {
		/*
		 * Hide the keyboard
		 */
		
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.searchBox.getWindowToken(), 0);
		
		/*
		 * Do the search if string is not empty, and display results
		 */
		
		if (StringUtils.isEmpty(searchString)) {
			/*
			 * Do not show any applications at all
			 */
			this.adapter.changeCursor(null);			
		} else { // Search the database and display results
			// Wrapping the term in % turns LIKE into a substring match: "map" becomes "%map%". Any
			// % or _ typed by the user also acts as a wildcard.
			final StringBuilder sb = new StringBuilder(2+searchString.length());
			sb.append('%');
			sb.append(searchString);
			sb.append('%');
			final String queryString = sb.toString();
			/*
			 * Set up the arguments for the following query
			 */
			final String[] whereArgs = {queryString, queryString, Build.VERSION.SDK};
			
			/*
			 * Stop managing previous cursor
			 */
			final Cursor oldCursor = this.adapter.getCursor();
			// changeCursor closes the old cursor. It has to be released from the activity first,
			// or the activity would still try to manage a closed cursor.
			if (oldCursor != null) {
				super.stopManagingCursor(oldCursor);
			}
			/*
			 * Set up cursor for finding the applications
			 */
			final Cursor cursor = managedQuery(ApplicationsProvider.CONTENT_URI, ApplicationListAdapter.RESULT_COLUMNS, SEARCH_SQL, whereArgs, ORDER_CLAUSE);
			
			/*
			 * Update the view
			 */
			
			this.adapter.changeCursor(cursor);
		}
	}
	
	@Override
	protected int getViewID() {
		return R.layout.search;
	}

}
