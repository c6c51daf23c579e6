/*
 * Wires up the app's shared navigation bar in an activity. configureButtons finds the popular,
 * latest and categories buttons and the search bar in the activity's layout. Each button that is
 * shown gets an icon sized for the screen and a click handler. getScreenIcons picks the icon row
 * from one of two drawable tables, based on the smaller display side and the platform SDK string.
 * Navigation handlers launch their target through the start* methods and then finish the calling
 * activity; search passes the typed term as a "searchTerm" extra.
 */
package com.ralvovan.androidclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralvovan.androidclient.R;

public final class ButtonUtils {

	
	/**
	 * Screen size constants are row indexes into ICONS_V3 and ICONS_V4, so they must stay 0 to 2
	 * in the tables' row order.
	 */
	private static final int SMALL_SCREEN = 0;
	
	private static final int MEDIUM_SCREEN = 1;
	
	private static final int LARGE_SCREEN = 2;
	
	
	/**
	 * Icon constants are column indexes into every row, so each row must list its drawables in
	 * this same order.
	 */
	private static final int POPULAR_ICON = 0;
	
	private static final int NEW_ICON = 1;
	
	private static final int CATEGORIES_ICON = 2;
	
	private static final int SEARCH_ICON = 3;
	
	
	
	/**
	 * Rows are small, medium and large; columns are popular, new, categories and search.
	 */
	private static final int[][] ICONS_V3 = {
		{R.drawable.ic_popular_small, R.drawable.ic_new_small, R.drawable.ic_categories_small, R.drawable.ic_search_small},
		{R.drawable.ic_popular_medium, R.drawable.ic_new_medium, R.drawable.ic_categories_medium, R.drawable.ic_search_medium},
		{R.drawable.ic_popular_large, R.drawable.ic_new_large, R.drawable.ic_categories_large, R.drawable.ic_search_large}
	};
	
	/**
	 * Same shape as ICONS_V3; getScreenIcons uses it whenever the SDK string is anything other
	 * than "3".
	 */
	private static final int[][] ICONS_V4 = {
		{R.drawable.ic_popular_small_v4, R.drawable.ic_new_small_v4, R.drawable.ic_categories_small_v4, R.drawable.ic_search_small_v4},
		{R.drawable.ic_popular_medium_v4, R.drawable.ic_new_medium_v4, R.drawable.ic_categories_medium_v4, R.drawable.ic_search_medium_v4},
		{R.drawable.ic_popular_large_v4, R.drawable.ic_new_large_v4, R.drawable.ic_categories_large_v4, R.drawable.ic_search_large_v4}
	};
	
	
	
	/**
	 * Bit flags OR-ed into the mask for configureButtons; for example SHOW_LATEST |
	 * SHOW_CATEGORIES is 5, which shows latest and categories and hides popular.
	 */
	public static final int SHOW_LATEST = 1;
	
	public static final int SHOW_POPULAR = 2;
	
	public static final int SHOW_CATEGORIES = 4;
	
	public static final int SHOW_SEARCH = 8;
	
	
	
	
	
	
	private ButtonUtils() {
		// Private Constructor - all methods are static
	}

	
	/**
	 * Buttons missing from the layout are skipped. Buttons not selected in the mask are set to
	 * GONE, so they take no space. The search button is not in the mask: it is wired wherever
	 * the layout has a search bar.
	 */
	public static void configureButtons(final Activity activity, final int buttons) {
		
		// Resolved once, so every button takes its icon from the same size and version row.
		final int[] iconSet = getScreenIcons(activity);
		
		ImageButton popularButton = (ImageButton) activity.findViewById(R.id.popularButton);
		if (popularButton != null) {
			if ((buttons & SHOW_POPULAR) != 0) {
				
				popularButton.setImageResource(iconSet[POPULAR_ICON]);
				
			    popularButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ButtonUtils.startPopular(v.getContext());
						// Finishing after the launch replaces the current screen rather than
						// leaving it beneath the new one.
						activity.finish();
					}
			    	
			    });
			} else {
				popularButton.setVisibility(View.GONE);
			}
		}
		
		
		ImageButton newButton = (ImageButton) activity.findViewById(R.id.latestButton);
		if (newButton != null) {
			if ((buttons & SHOW_LATEST) != 0) {
				
			    newButton.setImageResource(iconSet[NEW_ICON]);

			    newButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ButtonUtils.startNewApps(v.getContext());
						activity.finish();
					}
				    	
				 });
			} else {
				newButton.setVisibility(View.GONE);
			}
		}
		
		ImageButton categoriesButton = (ImageButton) activity.findViewById(R.id.categoriesButton);
		if (categoriesButton != null) {
			if ((buttons & SHOW_CATEGORIES) != 0) {
			
	        	categoriesButton.setImageResource(iconSet[CATEGORIES_ICON]);
			
	        	categoriesButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ButtonUtils.startCategories(v.getContext());
						activity.finish();
					}
			    	
			    });
			} else {
				categoriesButton.setVisibility(View.GONE);
			}
		}
		
		final View searchBar = activity.findViewById(R.id.searchBar);
		if (searchBar != null) {
			
			// The field is looked up inside the search bar, while the search button below is
			// looked up in the whole activity.
			final EditText searchField = (EditText) searchBar.findViewById(R.id.searchField);

			ImageButton searchButton = (ImageButton) activity.findViewById(R.id.searchButton);
			
			 if (searchButton != null) {
			    	searchButton.setImageResource(iconSet[SEARCH_ICON]);
			    	searchButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
						
							// Toggle the search bar
							int state = searchBar.getVisibility();
							// Any state other than GONE, including INVISIBLE, counts as shown, so
							// a click hides the bar.
							if (state == View.GONE) {
								searchBar.setVisibility(View.VISIBLE);
							} else {
								searchBar.setVisibility(View.GONE);
							}
						}
				    	
				    });
			 }
		    	
			ImageButton searchFindButton = (ImageButton) searchBar.findViewById(R.id.searchFindButton);
			if (searchFindButton != null) {
				searchFindButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String term = searchField.getText().toString();
						// Unlike the navigation buttons, searching does not finish the activity;
						// an empty field still launches a search with an empty term.
						ButtonUtils.startSearch(v.getContext(), term);
					}
			    	
			    });
			}
			
			searchField.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					 // Only the Enter key-down is consumed by returning true; every other key
					 // returns false so normal typing still reaches the field.
					 if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						 String term = searchField.getText().toString();
						 ButtonUtils.startSearch(v.getContext(), term);
						 return true;
					 }
					 return false;
				}
				
			});
		}

	}
	
	private static int[] getScreenIcons(Activity activity) {
		
		 // Taking the smaller side makes the choice independent of orientation: 320x480 in either
		 // orientation gives 320.
		 int iconSize = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(),
                 activity.getWindowManager().getDefaultDisplay().getHeight());
		 
		 int screenSize;
		 
		 // Below 241 is small, 241 to 321 is medium, above 321 is large; for example 240 gives
		 // small, 321 medium and 480 large.
		 if (iconSize < 241) {
			 // small screen - shrink icons
			 screenSize = SMALL_SCREEN;
		 } else {
		 
			 if (iconSize > 321) {
				 // Large screen - expand some icons
				 screenSize = LARGE_SCREEN;
			 } else {
				 // Medium screen - default icon size
				 screenSize = MEDIUM_SCREEN;
			 }
		 }
		 
		 int[][] icons = ICONS_V3;
		 // An SDK string of exactly "3" selects ICONS_V3; all other values select ICONS_V4.
		 if (!Build.VERSION.SDK.equals("3")) {
			 icons = ICONS_V4;
		 }
		 
		 return icons[screenSize];
		 
	}
	
	
	/**
	 * Each start* method sends an action-only intent, and the system picks the target activity by
	 * matching intent filters.
	 */
	public static void startNewApps(Context context) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_NEW");
		context.startActivity(startIntent);
	}
	
	public static void startPopular(Context context) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_CHART");
		context.startActivity(startIntent);
	}
	
	public static void startCategories(Context context) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_CATEGORIES");
		context.startActivity(startIntent);
	}
	
	public static void startCategory(Context context) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_CATEGORY");
		context.startActivity(startIntent);
	}

	/**
	 * A null term launches search with no extra, while an empty string is still added as the
	 * extra.
	 */
	public static void startSearch(Context context, String searchTerm) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_SEARCH");
		if (searchTerm != null) {
			startIntent.putExtra("searchTerm", searchTerm);
		}
		context.startActivity(startIntent);
	}
	
	public static void startUpdates(Context context) {
		Intent startIntent = new Intent("com.ralvovan.client.ui.START_UPDATES");
		context.startActivity(startIntent);
	}	

}
