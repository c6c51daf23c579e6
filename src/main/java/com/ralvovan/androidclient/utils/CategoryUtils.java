package com.ralvovan.androidclient.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.ralvovan.androidclient.CategoriesProvider;

/**
 * Helper that assists in building a full display name for a category. <br/>
 * <br/>
 * This works by looking up the name for a category ID and finding its parent
 * and concatenating their names.
 * 
 */
public final class CategoryUtils {

	/**
	 * Values are read by position: 0 is name and 1 is parent_id.
	 */
	private static final String[] NAME_PAR_COLS = new String[] {
		"name",
		"parent_id"
	};
	
	private CategoryUtils() {
		// Private Constructor - all methods are static
	}

	/**
	 * Builds "Parent :: Child" from one level of parent only. Returns just the child name if the
	 * parent row is missing, and "" if the category itself is not found.
	 */
	public static String getNameForId(Context context, long categoryId) {
		StringBuilder sb = new StringBuilder();

		Cursor cat = context.getContentResolver().query(
				ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, categoryId),
				NAME_PAR_COLS, 
				null, 
				null, 
				null);
		long parentId;
		try {
			if (!cat.moveToNext()) {
				// not valid
				return sb.toString();
			}
			
			sb.append(cat.getString(0));
			parentId = cat.getLong(1);
		} finally {
			cat.close();
		}
		
		
		Cursor par = context.getContentResolver().query(
				ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, parentId),
				NAME_PAR_COLS, 
				null, 
				null, 
				null);
		try {
			if (par.moveToNext()) {
				// Inserting at 0 twice puts the parent first, e.g. "Games" + " :: " + "Puzzle".
				sb.insert(0, " :: ");
				sb.insert(0, par.getString(0));
			}
		
		} finally {
			par.close();
		}

		return sb.toString();
	}
	
	/**
     * Returns the name of the "major" category for this category, which is
     * the name of its parent.
     * If the category or its parent can't be found, it returns {@code null}.
     * 
     * @param context
     * @param categoryId
     * @return name of the "major" category
     */
    public static String getMajorNameForId(Context context, long categoryId) {

            // first get the row for categoryId to lookup the parent id
    		Cursor category = context.getContentResolver().query(
    				ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, categoryId),
    				NAME_PAR_COLS, 
    				null, 
    				null, 
    				null);
    		
    		long parentId;
    		try {
                if (!category.moveToNext()) {
                    // not valid
                    return null;
                }
                
                // Only parent_id is needed here; the name column is ignored.
                parentId = category.getLong(1);
            } finally {
                category.close();
            }
            // now get the parent
    		category = context.getContentResolver().query(
    				ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, parentId),
    				NAME_PAR_COLS, 
    				null, 
    				null, 
    				null);
    		
    		try {
        		if (!category.moveToNext()) {
        		    return null;
        		}
        
        		return category.getString(0);
    		
    		} finally {
                category.close();
            }
    }
}
