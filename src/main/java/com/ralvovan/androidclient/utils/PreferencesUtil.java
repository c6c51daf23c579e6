/*
 * Stores and reads a few typed settings: the current view, the last search, the current category,
 * the auto-update flag and the first-run flag. Each setting has its own key, and each getter
 * returns a fixed default when that key has never been written.
 */
package com.ralvovan.androidclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Wraps the private "com.ralvovan.androidclient" preferences file. Every setter commits
 * synchronously before returning.
 */
public class PreferencesUtil {

	
	private static final String CURRENT_VIEW = "currentView";
	
	private static final String LAST_SEARCH = "lastSearch";
	
	private static final String CURRENT_CATEGORY = "currentCat";
	
	private static final String AUTO_UPDATE = "autoupdate";
	
	
	/**
	 * setView stores whatever int it is given without a range check; getView returns
	 * VIEW_CATEGORIES when nothing has been saved.
	 */
	public static final int VIEW_POPULAR = 0;
	
	public static final int VIEW_LATEST = 1;
	
	public static final int VIEW_CATEGORIES = 2;
	
	
	
	private final transient SharedPreferences prefs;
	
	public PreferencesUtil(Context context) {
		prefs = context.getSharedPreferences("com.ralvovan.androidclient", 
				Context.MODE_PRIVATE);
	}
	
	
	public int getView() {
		
		return prefs.getInt(CURRENT_VIEW, VIEW_CATEGORIES);
		
	}
	
	public void setView(int currentView) {
		
		Editor editor = prefs.edit();
		editor.putInt(CURRENT_VIEW, currentView);
		editor.commit();		
	}
	
	public String getLastSearchString() {
		
		String searchString = "";
		try {
			// A ClassCastException means the key holds a non-string value, so the getter falls
			// back to the empty string.
			searchString = prefs.getString(LAST_SEARCH, "");
		} catch (ClassCastException e) {
			searchString = "";
		}
		
		return searchString;
		
	}
	
	public void setLastSearchString(String lastSearchString) {
		Editor editor = prefs.edit();
		editor.putString(LAST_SEARCH, lastSearchString);
		editor.commit();	
	}
	
	public long getCurrentCategory() {
		// Returns 0 until a category has been stored.
		return prefs.getLong(CURRENT_CATEGORY, 0);
	}
	
	public void setCurrentCategory(long currentCategory) {	
		Editor editor = prefs.edit();
		editor.putLong(CURRENT_CATEGORY, currentCategory);
		editor.commit();
	}
	
	public boolean isAutoUpdateOn() {
		
		// Auto-update counts as on until setAutoUpdate(false) is stored.
		return prefs.getBoolean(AUTO_UPDATE, true);
	}
	
	public void setAutoUpdate(boolean autoUpdate) {
		
		Editor editor = prefs.edit();
		editor.putBoolean(AUTO_UPDATE, autoUpdate);
		editor.commit();
				
	}
	
	/**
	 * Stays true until markEndOfFirstRun writes false under the same literal key.
	 */
	public boolean isFirstRun() {
		return prefs.getBoolean("firstrun", true);
	}
	
	public void markEndOfFirstRun() {
		Editor editor = prefs.edit();
		editor.putBoolean("firstrun", false);
		editor.commit();
	}
}
