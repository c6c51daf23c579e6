/*
 * Robolectric tests of the catalogue update. They check that a full load fills applications,
 * publishers and category counts, sends its broadcasts in order and schedules the next run. They
 * also check that a later run refetches only changed feeds, that a newer version of an installed
 * package raises a notification, that the alarm receiver respects the auto-update setting, and
 * that list screens show progress. The helpers column, app and category read one value through the
 * content providers. The After hook resets the "catalogue" entry so each test sees the same data.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvovan.androidclient.data.UpdatesManager;
import com.ralvovan.androidclient.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CatalogueUpdateTest {

    @After
    public void restoreTheCatalogue() throws Exception {
        Store.standIn("catalogue", "");
    }

    /**
     * Returns the first row's column as text, or null when the URI matches no row. Numeric columns
     * come back as strings such as "12400", and the cursor is closed on both paths.
     */
    private static String column(final Uri uri, final String column) {
        final Cursor cursor = Host.app().getContentResolver().query(uri, new String[] {column}, null, null, null);
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static Uri app(final long id) {
        return ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, id);
    }

    private static Uri category(final long id) {
        return ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, id);
    }

    @Test
    public void fullLoadFillsTheCatalogueRollsUpCountsAndSchedulesTheNextUpdate() throws Exception {
        Store.loaded();

        // Spot checks that the application and publisher feeds landed in their providers, keyed by
        // the catalogue ids 101–105 and 3.
        assertEquals("Unit Converter", column(app(105), "name"));
        assertEquals("12400", column(app(104), "downloads"));
        assertEquals("com.northwind.torch", column(app(104), "package"));
        assertEquals("9", column(app(102), "rating"));
        assertEquals("Bluebird Studio", column(ContentUris.withAppendedId(PublishersProvider.CONTENT_URI, 3), "name"));
        // Puzzle holds two apps and Arcade one; the parent shows their sum. The app needing SDK 99
        // is not counted.
        assertEquals("2", column(category(11), "count"));
        assertEquals("3", column(category(1), "count"));
        // Category 22 holds one counted app.
        assertEquals("1", column(category(22), "count"));

        // Each broadcast is reduced to its action followed by its "level" extra, or -1 without
        // one. The first must be UPDATE_STARTED, a level of 100 must appear somewhere, and the
        // last must be UPDATE_COMPLETED.
        final List<String> broadcasts = new ArrayList<>();
        for (final Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction() + intent.getIntExtra("level", -1));
        }
        assertEquals(UpdateService.UPDATE_STARTED + "-1", broadcasts.get(0));
        assertTrue(broadcasts.contains(UpdateService.UPDATE_PROGRESS + "100"));
        assertEquals(UpdateService.UPDATE_COMPLETED + "-1", broadcasts.get(broadcasts.size() - 1));

        final AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // The next update is an RTC_WAKEUP alarm whose trigger time, read on the local calendar,
        // falls between hour 8 and hour 22 inclusive.
        final ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        final Calendar when = Calendar.getInstance();
        when.setTimeInMillis(next.getTriggerAtMs());
        assertTrue(when.get(Calendar.HOUR_OF_DAY) >= 8 && when.get(Calendar.HOUR_OF_DAY) <= 22);
    }

    @Test
    public void laterUpdatesRefetchExactlyTheFeedsWhoseSerialRose() throws Exception {
        // The same UpdateService that did the full load runs the second update, so it starts from
        // the stored serials.
        final UpdateService updates = Store.loaded();
        // Local marks that a refetch of the chart or the applications would overwrite.
        final ContentValues local = new ContentValues();
        local.put("downloads", 1);
        local.put("name", "Local Name");
        Host.app().getContentResolver().update(app(101), local, null, null);

        // Only the releases change: Block Drop gets a new version, and the SDK-99 app becomes
        // installable, which the category counts must show.
        Store.standIn("catalogue", Store.catalogueWith("|3|3|1.2|com.acme.blockdrop", "|4|3|1.3|com.acme.blockdrop")
                .replace("|1|99|0.9|", "|1|3|0.9|"));
        // The feed_updates serial is set to 0 before the run, so the stored serial does not mark
        // that table as current.
        new UpdatesManager(Host.app()).setLastUpdateSerialForTable("feed_updates", 0);
        updates.runUpdate();
        // Results are read only after Host.settle(updates) returns.
        Host.settle(updates);

        // The new release shows as lv_name 1.3. Category 22 goes from 1 to 2 and its parent to 4,
        // because the app that needed SDK 99 now counts.
        assertEquals("1.3", column(app(101), "lv_name"));
        assertEquals("2", column(category(22), "count"));
        assertEquals("4", column(category(2), "count"));
        // The local marks survive, which shows the applications and chart feeds were not fetched
        // again.
        assertEquals("1", column(app(101), "downloads"));
        assertEquals("Local Name", column(app(101), "name"));
    }

    @Test
    public void anInstalledPackageWithANewerCatalogueVersionIsNotified() throws Exception {
        // An installed Pocket Torch at versionCode 5 must end the load with notification 1010
        // posted.
        final PackageInfo torch = new PackageInfo();
        torch.packageName = "com.northwind.torch";
        torch.versionCode = 5;
        shadowOf(Host.app().getPackageManager()).installPackage(torch);
        Store.loaded();

        final NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1010));
    }

    @Test
    public void theAlarmStartsTheUpdateOnlyWhenAutoUpdateIsOn() {
        // With default preferences the alarm intent starts UpdateService. After
        // setAutoUpdate(false) the same intent starts nothing.
        final UpdateStarter starter = new UpdateStarter();
        starter.onReceive(Host.app(), new Intent(UpdateStarter.REQUEST_UPDATE));
        assertEquals(UpdateService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        new PreferencesUtil(Host.app()).setAutoUpdate(false);
        starter.onReceive(Host.app(), new Intent(UpdateStarter.REQUEST_UPDATE));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void listScreensShowTheUpdatesProgress() throws Exception {
        final UpdateService updates = Store.loaded();
        // The screen is built after the load, so no update is running and the progress bar starts
        // hidden.
        final PopularActivity popular = Robolectric.buildActivity(PopularActivity.class).setup().get();
        final View bar = popular.findViewById(R.id.progressBar);
        assertEquals(View.GONE, bar.getVisibility());

        // The broadcasts drive the bar: STARTED shows it, a PROGRESS level of 37 sets the status
        // bar to 37, and COMPLETED hides it again. The bar changes are polled for, not read at
        // once.
        Host.app().sendBroadcast(new Intent(UpdateService.UPDATE_STARTED));
        Host.app().sendBroadcast(new Intent(UpdateService.UPDATE_PROGRESS).putExtra("level", 37));
        Store.waitUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(37, ((ProgressBar) popular.findViewById(R.id.progressBarStatus)).getProgress());

        Host.app().sendBroadcast(new Intent(UpdateService.UPDATE_COMPLETED));
        Store.waitUntil(() -> bar.getVisibility() == View.GONE);
        assertFalse(updates.isUpdating());
    }
}
