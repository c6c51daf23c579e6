/*
 * Tests the updates list and the client's self-update. install registers packages with
 * Robolectric's package manager, so loading the catalogue can compare their version codes with the
 * catalogue's. Notifications and dialogs are read through Robolectric shadows. Store.waitUntil
 * idles the main looper until work started by the app has finished. One test replaces the
 * catalogue, so restoreTheCatalogue puts the file's catalogue back after every test.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdatesAndSelfUpdateTest {

    @After
    public void restoreTheCatalogue() throws Exception {
        // An empty body to the catalogue call makes StoreStandIn reload its catalogue file and
        // clear its purchases, which undoes a catalogueWith replacement.
        Store.standIn("catalogue", "");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void install(final String packageName, final int versionCode) {
        final PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.versionCode = versionCode;
        // After installPackage, the package manager reports these package names with the given
        // versionCode.
        shadowOf(Host.app().getPackageManager()).installPackage(installed);
    }

    @Test
    public void updatesListTheInstalledAppsWithNewerVersions() throws Exception {
        // Three packages are installed, and two of them are expected below as having newer
        // versions.
        install("com.northwind.torch", 5);
        install("com.bluebird.wordmaze", 1);
        install("com.acme.blockdrop", 3);
        Store.loaded();
        // Loading the catalogue with outdated packages installed posts notification 1010, which is
        // checked again after the updates screen opens.
        assertNotNull(shadowOf(notifications()).getNotification(1010));

        final UpdatesActivity updates = Host.start(new Intent(AbstractRalvoVanActivity.START_UPDATES_ACTION));
        final ListView list = (ListView) updates.findViewById(R.id.updates);
        // The adapter is filled after the screen starts, so the test waits until it holds exactly
        // two rows.
        Store.waitUntil(() -> list.getAdapter().getCount() == 2);
        // A TreeSet sorts the rows, so the assertion does not depend on the order the screen lists
        // them in.
        final Set<String> rows = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            final View row = list.getAdapter().getView(i, null, list);
            // In an update row, the publisher view holds the new version text, as the expected
            // strings show.
            rows.add(Store.text(row, R.id.name) + " / " + Store.text(row, R.id.publisher));
        }
        assertEquals("[Pocket Torch / Version 1.6, Word Maze ($) / Version 2.0]", rows.toString());
        // Once the list is filled, the spinner is hidden and notification 1010 has been removed.
        assertEquals(View.GONE, updates.findViewById(R.id.progress_spinner).getVisibility());
        assertNull(shadowOf(notifications()).getNotification(1010));
    }

    @Test
    public void noUpdatesAreSaid() throws Exception {
        Store.loaded();
        final UpdatesActivity updates = Host.start(new Intent(AbstractRalvoVanActivity.START_UPDATES_ACTION));
        // With no installed packages nothing is newer, so the no_updates dialog appears once the
        // check ends.
        Store.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(updates.getText(R.string.no_updates), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theSelfUpdateCheckNotifiesANewerClientAtMostWeekly() throws Exception {
        // The activity is built but not set up, and the thread is run directly on the test thread,
        // so its notification is there as soon as run returns.
        final RalvoVanClient activity = Robolectric.buildActivity(RalvoVanClient.class).get();
        new SelfUpdateCheckerThread(activity).run();
        assertNotNull(shadowOf(notifications()).getNotification(1341));

        // The first notification is cancelled, and a second run straight after must post nothing;
        // the test's name ties this to a weekly limit.
        notifications().cancel(1341);
        new SelfUpdateCheckerThread(activity).run();
        assertNull(shadowOf(notifications()).getNotification(1341));
    }

    @Test
    public void theSelfUpdaterDownloadsTheNewClientAndPromptsItsInstall() throws Exception {
        // The self-updater is started by its action string and first shows a dialog whose positive
        // button is clicked to go on.
        final SelfUpdaterActivity updater = Host.start(new Intent("com.ralvovan.client.ui.START_SELF_UPDATER"));
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the test waits for the
        // install intent.
        shadowOf(Looper.getMainLooper()).idle();

        Store.waitUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        final Intent install = Store.nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded client is saved in app storage as RalvoVan.apk and holds the body that
        // was served for it.
        assertEquals("client version 2\n", Files.readString(updater.getFileStreamPath("RalvoVan.apk").toPath()));
    }

    @Test
    public void theSelfUpdaterTellsOfNoNetworkAndOfAFailedDownload() throws Exception {
        final ConnectivityManager connectivity =
                (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network info is kept in network so that it can be restored for the retry
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.start(new Intent("com.ralvovan.client.ui.START_SELF_UPDATER"));
        final AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        // The no-network dialog is built from a layout holding dialog_root.
        assertNotNull(noNetwork.findViewById(R.id.dialog_root));
        // The reset ensures that getLatestAlertDialog cannot return the no-network dialog again.
        ShadowAlertDialog.reset();

        // The store no longer offers a client, so the download fails.
        Store.standIn("catalogue", Store.catalogueWith("client|2", ""));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the dialog's positive button retries the self-update.
        noNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The retry brings up a dialog again, and its positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.app().getText(
                R.string.selfupdate_download_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
