/*
 * Builds the categories screen's options menu on a RoboMenu and clicks all four of its items. Item
 * 0 shows an about dialog with the version text. Items 1 to 3 start the settings, my apps and
 * updates actions, and each started intent is then really started with Host.start, so each target
 * screen must open without error.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void listMenusShowAboutAndOpenSettingsMyAppsAndTheUpdateCheck() throws Exception {
        // The active network is removed before anything starts, so every screen opened below runs
        // with no network info.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.install();
        final CategoryActivity categories = Host.start(new Intent(AbstractRalvoVanActivity.START_CATEGORIES_ACTION));
        final RoboMenu menu = new RoboMenu(categories);
        categories.onCreateOptionsMenu(menu);
        // Exactly four items: the about item and the three the loop below walks.
        assertEquals(4, menu.size());

        ((RoboMenuItem) menu.getItem(0)).click();
        final Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("RalvoVan Client v1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        final String[] actions = {AbstractRalvoVanActivity.START_SETTINGS_ACTION,
            AbstractRalvoVanActivity.START_MYAPPS_ACTION, AbstractRalvoVanActivity.START_UPDATES_ACTION};
        // actions[item - 1] lines up with menu items 1 to 3, since item 0 is the about dialog
        // checked above.
        for (int item = 1; item < 4; item++) {
            ((RoboMenuItem) menu.getItem(item)).click();
            final Intent started = Store.nextStarted();
            assertEquals(actions[item - 1], started.getAction());
            // Starting the intent for real checks that each target screen opens with no network.
            Host.start(started);
        }
    }
}
