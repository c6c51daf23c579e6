/*
 * Tests the app details screen against the loaded catalogue. It covers the screen's texts and
 * rating, the description and icon that arrive later, downloading a free app and then offering its
 * install, and an install not being taken from another app's finished download. It also covers the
 * payment path of a paid app. details starts the screen for an app id. forgetPurchases posts an
 * empty catalogue call after every test, so purchases recorded by StoreStandIn do not carry over
 * into the next test.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ViewAppTest {

    @Before
    public void loadTheCatalogue() throws Exception {
        Store.loaded();
    }

    @After
    public void forgetPurchases() throws Exception {
        Store.standIn("catalogue", "");
    }

    private static ViewAppActivity details(final long appId) throws Exception {
        // The app is chosen by the long APP_ID_EXTRA on the view-app action.
        return Host.start(new Intent(AbstractRalvoVanActivity.START_VIEW_APP_ACTION)
                .putExtra(AbstractRalvoVanActivity.APP_ID_EXTRA, appId));
    }

    private static String text(final ViewAppActivity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheAppAndDownloadAFreeOne() throws Exception {
        final ViewAppActivity torch = details(104);
        assertEquals("Pocket Torch", text(torch, R.id.appName));
        assertEquals("Version 1.6", text(torch, R.id.version));
        assertEquals("Northwind Apps", text(torch, R.id.publisher));
        assertEquals(3.0f, ((RatingBar) torch.findViewById(R.id.rating)).getRating(), 0);
        // The icon is told apart by its resource id: the placeholder comes from
        // ic_appicon_unknown, so any other id means the fetched icon was set.
        final ImageView icon = (ImageView) torch.findViewById(R.id.appIcon);
        // The icon comes from the store, not the unknown-app placeholder.
        Store.waitUntil(() -> text(torch, R.id.description).equals("Turns the screen into a torch.\n")
                && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.ic_appicon_unknown);

        final Button download = (Button) torch.findViewById(R.id.downloadButton);
        assertEquals("Download Now", download.getText().toString());
        download.performClick();
        // While the download runs the button is disabled, and it comes back enabled with the
        // download_ready_install text.
        assertFalse(download.isEnabled());
        Store.waitUntil(download::isEnabled);
        assertEquals(torch.getText(R.string.download_ready_install), download.getText());
        // The finished download is saved in app storage as 1041.apk, holding the body served for
        // that release.
        assertEquals("APK com.northwind.torch 1.6 (7)\n",
                Files.readString(torch.getFileStreamPath("1041.apk").toPath()));

        // A second click on the ready button starts an ACTION_VIEW intent on that file, typed as a
        // package archive.
        download.performClick();
        final Intent install = Store.nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/1041.apk"));
    }

    @Test
    public void anotherAppsFinishedDownloadIsNotInstalledFromThisScreen() throws Exception {
        final ViewAppActivity torch = details(104);
        // Two details screens exist at once, and the second screen's download is finished first.
        final ViewAppActivity drop = details(101);
        final Button other = (Button) drop.findViewById(R.id.downloadButton);
        other.performClick();
        Store.waitUntil(other::isEnabled);

        final Button download = (Button) torch.findViewById(R.id.downloadButton);
        download.performClick();
        // The first screen's click must not start an install from the other app's finished file;
        // it starts its own download instead.
        assertNull(Store.nextStarted());
        Store.waitUntil(download::isEnabled);
        download.performClick();
        // Only after its own download has finished does the click install this app's file.
        assertTrue(Store.nextStarted().getData().getPath().endsWith("/1041.apk"));
    }

    @Test
    public void aPaidAppOpensThePaymentPageAndDownloadsOnlyOnceBought() throws Exception {
        final ViewAppActivity maze = details(102);
        final Button buy = (Button) maze.findViewById(R.id.downloadButton);
        assertEquals(maze.getText(R.string.buyNow), buy.getText());
        buy.performClick();
        final Intent payment = Store.nextStarted();
        assertEquals(ViewAppActivity.PAYMENT_START_URL + "102", payment.getDataString());
        // The click also stores true under MyAppsActivity's KEY_PURCHASE_WAITING key in the
        // default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(maze).getBoolean(MyAppsActivity.KEY_PURCHASE_WAITING, false));

        // Marked bought here (status 1), but not by the store: it refuses the APK, and the screen
        // gives the button back.
        final ContentValues bought = new ContentValues();
        bought.put("status", 1);
        maze.getContentResolver().update(ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, 102), bought, null, null);
        // A new details screen is started so that it reads the changed status.
        final ViewAppActivity owned = details(102);
        final Button download = (Button) owned.findViewById(R.id.downloadButton);
        download.performClick();
        Store.waitUntil(download::isEnabled);
        // The refused download leaves no 1021.apk behind and gives back an enabled button.
        assertFalse(owned.getFileStreamPath("1021.apk").exists());

        // This call records app 102 as bought for the account, after which the same button
        // completes the download.
        Store.standIn("bought?user=alice&app=102", "");
        download.performClick();
        Store.waitUntil(download::isEnabled);
        assertEquals(owned.getText(R.string.download_ready_install), download.getText());
    }
}
