/*
 * Adds a "my apps" item and an update-check item to an options menu. Each item launches its screen
 * by intent action through the captured context and returns true to mark the click handled.
 */
package com.ralvovan.androidclient.utils;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvovan.androidclient.R;

public class MenuUtils {
    /**
     * Items are appended after any items the menu already holds; the context is kept by both
     * listeners and is used to start the activities.
     */
    public static void addAppsAndUpdatesMenu(final Context context, Menu menu) {
        menu.add(R.string.titleMyApps)
                .setIcon(android.R.drawable.ic_menu_myplaces)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        Intent startActivity = new Intent("com.ralvovan.client.ui.START_MY_APPS");
                        context.startActivity(startActivity);
                        return true;
                    }
                });

        menu.add(R.string.titleUpdateCheck)
                .setIcon(android.R.drawable.ic_menu_view)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        Intent startActivity = new Intent("com.ralvovan.client.ui.START_UPDATES");
                        context.startActivity(startActivity);
                        return true;
                    }
                });
    }
}
