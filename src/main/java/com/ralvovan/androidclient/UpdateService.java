/*
 * Keeps the local content providers in step with a remote feed by running a worker thread, then
 * schedules the next run with an alarm. Binding, onStart and onStartCommand all call runUpdate.
 * runUpdate starts the worker only when a network is connected and no earlier worker is alive, and
 * re-arms the alarm when auto update is on. The worker, UpdateThread, skips the cycle if data
 * exists and the last feed check is under an hour old. Otherwise it holds a partial wake lock,
 * fetches server serial numbers, runs per-table updaters or bulk loaders, recomputes category
 * counts, and notifies about the first installed package with a newer version. Start, progress and
 * completion are announced by broadcast.
 */
package com.ralvovan.androidclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.ralvovan.androidclient.bulkloaders.ApplicationLoader;
import com.ralvovan.androidclient.bulkloaders.CategoriesLoader;
import com.ralvovan.androidclient.bulkloaders.ChartLoader;
import com.ralvovan.androidclient.bulkloaders.PublishersLoader;
import com.ralvovan.androidclient.bulkloaders.RatingsLoader;
import com.ralvovan.androidclient.bulkloaders.ReleasesLoader;
import com.ralvovan.androidclient.data.UpdatesManager;
import com.ralvovan.androidclient.updaters.ApplicationUpdater;
import com.ralvovan.androidclient.updaters.CategoriesUpdater;
import com.ralvovan.androidclient.updaters.ChartUpdater;
import com.ralvovan.androidclient.updaters.PublishersUpdater;
import com.ralvovan.androidclient.updaters.RatingsUpdater;
import com.ralvovan.androidclient.updaters.ReleasesUpdater;
import com.ralvovan.androidclient.updaters.SerialNumbersUpdater;
import com.ralvovan.androidclient.utils.PreferencesUtil;
import com.nullwire.trace.ExceptionHandler;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Background service for holding database up to date.
 *
 */
public class UpdateService extends Service {

    /**
     * Projection used where only existence or row count matters, as in providerHasEntries,
     * isDatabasePopulated and the per-category count query.
     */
    private static final String[] ID_COLUMN = new String[] { "_id" };
    /**
     * Projection for reading categories; updateCategoryCounts takes column 0 as the category id
     * and column 1 as its parent id.
     */
    private static final String[] ID_AND_PARENT_COLUMN = new String[] { "_id", "parent_id" };
    /**
     * Projection for the installed-version check: index 0 is the application id put in the
     * notification intent, index 1 the latest version code compared with the installed one, and
     * index 2 the version name, which must be non-null for a notification.
     */
    private static final String[] VER_DATA_COLS = new String[] { "lv_id", "lv_code", "name", };

    /**
     * Intent fired with progress details.
     */
    public static final String UPDATE_PROGRESS = "com.funkyandroid.ralvovan.UPDATE_PROGRESS";
    /**
     * Sent when the worker decides an update is due, before it takes the wake lock.
     */
    public static final String UPDATE_STARTED = "com.funkyandroid.ralvovan.UPDATE_STARTED";
    /**
     * Sent from the worker's finally block, so listeners get it after UPDATE_STARTED even when the
     * update throws.
     */
    public static final String UPDATE_COMPLETED = "com.funkyandroid.ralvovan.UPDATE_COMPLETED";
    /**
     * Counts applications in one category: the first argument is the category id and the second
     * the device SDK level. Apps without a pubdate or with min_sdk above the device level are left
     * out, while a null min_sdk counts as compatible.
     */
    public static final String CAT_COUNT_QUERY =
            "category_id = ? AND lv_pubdate is not null AND (min_sdk <= ? OR min_sdk IS null)";

    /**
     * Returned from onBind so a bound client can reach this service instance, for example to call
     * isUpdating.
     */
    public class MyBinder extends Binder {
        public UpdateService getService() {
          return UpdateService.this;
        }
    }

    /**
     * Created in onCreate and read by runUpdate for the auto-update setting, so runUpdate depends
     * on onCreate having run.
     */
    protected transient PreferencesUtil prefs;
    private final transient IBinder binder = new MyBinder();
    private transient AlarmManager alarmManager;
    /**
     * Broadcast to UpdateStarter.REQUEST_UPDATE; runUpdate arms it and cancels it before
     * re-arming, and onDestroy cancels it.
     */
    private transient PendingIntent updateAlarmIntent;
    /**
     * Kept so runUpdate and isUpdating can tell whether a worker is still running.
     */
    private transient Thread updaterThread;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding also triggers an update check, so a connecting client starts work if none is
        // running.
        runUpdate();
        return binder;
    }

    @Override
    public void onCreate() {
        ExceptionHandler.register(this, "http://reports.example/errors/report.php");
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UpdateStarter.REQUEST_UPDATE);
        // One PendingIntent is reused, so cancelling it in runUpdate drops the pending alarm
        // instead of stacking one per call.
        updateAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        prefs = new PreferencesUtil(this);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        // Older platforms deliver start requests here; onStartCommand below handles them on newer
        // ones and does not call this method.
        runUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        runUpdate();
        // START_STICKY asks the system to recreate the service if its process is killed, and the
        // recreated service runs runUpdate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both fields are set in onCreate; the check keeps cancel from being called with a null
        // value.
        if(alarmManager != null && updateAlarmIntent != null) {
            try {
                // After cancelling, no alarm-driven update happens until something starts the
                // service again.
                alarmManager.cancel(updateAlarmIntent);
            } catch(Exception ex) {
                Log.e("RalvoVan", "Error cancelling update intent.", ex);
            }
        }
        super.onDestroy();
    }

    /**
     * The whole body is synchronized on the service, so two concurrent callers cannot both see a
     * dead worker and start two threads, and alarm re-arming does not interleave.
     */
    public void runUpdate() {
        synchronized (this) {
            ConnectivityManager cMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected;
            if (cMgr == null) {
                connected = false;
            } else {
                NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
                // Counts as connected only with an active network that is both available and
                // connected; a missing ConnectivityManager counts as offline.
                connected = netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
            }
            // Taken at the time of this call, so the next alarm is measured from now.
            Calendar cal = Calendar.getInstance();

            // Run the updater if connected.
            if(connected && (updaterThread == null || !updaterThread.isAlive())) {
                // A live worker is left alone, so repeated triggers during a long update do not
                // start a second thread.
                updaterThread = new Thread(new UpdateThread(), "Updater Thread");
                updaterThread.start();
            }

            // Set up next update
            if(prefs.isAutoUpdateOn()) {
                // Cancel first so only one alarm is ever pending.
                alarmManager.cancel(updateAlarmIntent);
                int updateInterval = connected ? 12 : 3; // 3 hours if not connected, else 12

                cal.add(Calendar.HOUR_OF_DAY, updateInterval);
                // Moves the alarm into hours 8 to 22 by adding 12 hours at a time, which takes at
                // most one step. Example: a connected call at 21:00 gives 09:00 next day, which
                // passes. An offline call at 21:00 gives 00:00, which becomes 12:00.
                while(cal.get(Calendar.HOUR_OF_DAY) < 8 || cal.get(Calendar.HOUR_OF_DAY) > 22) {
                    cal.add(Calendar.HOUR_OF_DAY, 12);
                }

                // RTC_WAKEUP wakes the device at that wall-clock time to deliver the broadcast.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), updateAlarmIntent);
            }
        }
    }

    /**
     * Runs one full update cycle off the main thread; as an inner class it uses the service for
     * the content resolver, broadcasts and system services.
     */
    private class UpdateThread implements Runnable {
        private static final String WHERE_CLAUSE = "package = ?";
        /**
         * Any match shows application data already exists; the trailing limit 1 asks for at most
         * one row.
         */
        private static final String APPS_POPULATED_TEST = "lv_pubdate is not null limit 1";
        /**
         * Minimum gap between feed checks, 60 * 60 * 1000 = 3,600,000 ms.
         */
        private static final long MIN_CHECK = 60L * 60L * 1000L; // 1 hour in millis
        /**
         * Created at the start of each run; besides per-table serials it stores under
         * "feed_updates" the time of the last successful check.
         */
        private UpdatesManager updatesManager;


        @Override
        public void run() {
            updatesManager = new UpdatesManager(UpdateService.this);
            long now = System.currentTimeMillis();
            boolean dataExisted = isDatabasePopulated();
            // Proceeds when no data exists or the last successful check is at least MIN_CHECK old;
            // a check stored at 10:00 allows the next one from 11:00.
            if(!dataExisted || updatesManager.getLastUpdateSerialForTable(
                    "feed_updates") <= now - MIN_CHECK) {

                // Notify anyone who is listening that we have started
                sendBroadcast(new Intent(UPDATE_STARTED));

                PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may be off, so the
                // fetch is not suspended part way through.
                PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Software Directory Update");
                try {
                    wakeLock.acquire();
                    // Fetch first, so the version comparison below uses fresh data.
                    checkAndUpdate(dataExisted, now);
                    PackageInfo packageInfo;
                    List<PackageInfo> packages = getPackageManager()
                            .getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
                    // Only the first installed package with a newer version and a non-null version
                    // name raises a notification; the loop then stops.
                    for(Iterator<PackageInfo> iterator = packages.iterator(); iterator.hasNext();) {
                        packageInfo = iterator.next();
                        String[] packageName = new String[] { packageInfo.packageName };

                        Cursor resultCursor = getContentResolver()
                                .query(ApplicationsProvider.CONTENT_URI, VER_DATA_COLS,
                                        WHERE_CLAUSE, packageName, null);
                        try {
                            if(resultCursor != null && resultCursor.moveToNext()) {
                                // Column 1 is lv_code, the latest known version code for this
                                // package.
                                int latestVersion = resultCursor.getInt(1);

                                // Example: installed versionCode 5 against stored lv_code 7 is an
                                // update, while an equal or higher installed code is not.
                                if(packageInfo != null && packageInfo.versionCode < latestVersion) {
                                    String latestVName = resultCursor.getString(2);
                                    if(latestVName != null) {
                                        handleUpdate(packageInfo, resultCursor);
                                        break;
                                    }
                                }
                            }
                        } finally {
                            resultCursor.close();
                        }
                    }

                } catch(Exception ex) {
                    // Any failure is logged and not rethrown; the finally block still releases the
                    // lock and announces completion.
                    Log.e("AppStore", "Error in updater", ex);
                } finally {
                    try {
                        // Released in finally so the lock does not outlive the run after an
                        // exception.
                        wakeLock.release();
                    } catch(NullPointerException ex) {
                        // pass
                    }
                    sendBroadcast(new Intent(UPDATE_COMPLETED));
                }
            }
        }

        /**
         * Tapping the notification launches the updates screen with the application id taken from
         * cursor column 0.
         */
        public void handleUpdate(PackageInfo packageInfo, Cursor resultCursor) {
            // There is an update available.
            Notification notification =
                new Notification(R.drawable.stat_app_update_available, getText(
                        R.string.updatechecker_updates_available),System.currentTimeMillis());

            Intent startIntent = new Intent("com.ralvovan.client.ui.START_UPDATES");
            startIntent.putExtra("com.ralvovan.APPLICATION_ID", resultCursor.getLong(0));
            PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0,
                    startIntent, 0);

            notification.setLatestEventInfo(UpdateService.this, "RalvoVan",
                    getText(R.string.updatechecker_updates_available), contentIntent);

            NotificationManager notificationMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // A fixed id means a later update notice replaces the earlier one instead of adding
            // another.
            notificationMgr.notify(1010, notification);
        }

        /**
         * Tries the fetch up to three times, sleeping one minute after each failure. The
         * feed_updates time is stored only after a fetch returns without throwing, so a failed
         * cycle does not hold off the next run by MIN_CHECK. Example: failures on attempts one and
         * two then a success leave retries at 1, and no error notice is shown.
         */
        private void checkAndUpdate(boolean dataExisted, long now) {
            boolean updated = false;
            int retries = 3;
            while(!updated && retries > 0) {
                try {
                    if(dataExisted) {
                        conditionallyUpdateDatabases();
                    } else {
                        updateDatabases();
                    }
                    // Stores the time the run began rather than ended, so MIN_CHECK counts from
                    // the start of the run.
                    updatesManager.setLastUpdateSerialForTable(
                            "feed_updates", now);

                    updated = true;

                } catch(Exception ex) {
                    Log.e("Software Directory", "Error in fetcher", ex);
                    retries--;
                    try {
                        Thread.sleep(1000L * 60L);
                    } catch(InterruptedException ix) {
                        // pass
                    }
                }
            }
            // Zero here means all three attempts threw; notification id 1 replaces any earlier
            // failure notice.
            if(retries == 0) {
                // If not updated and retries gone to zero, send a notification.
                Notification notification = new Notification(android.R.drawable.stat_notify_error,
                        getText(R.string.app_icon_name),System.currentTimeMillis());

                Intent startIntent = new Intent("com.ralvovan.client.ui.START_LAUNCHER");
                PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, 0,
                        startIntent, 0);

                notification.setLatestEventInfo(UpdateService.this, getText(R.string.app_icon_name),
                        getText(R.string.dataupdate_unable_to_fetch_data), contentIntent);

                NotificationManager notificationMgr = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);

                notificationMgr.notify(1, notification);
            }
        }

        /**
         * True when at least one application row has a pubdate; run uses it to choose the full or
         * the conditional update.
         */
        public boolean isDatabasePopulated() {
            Cursor resultCursor = getContentResolver()
                    .query(ApplicationsProvider.CONTENT_URI, ID_COLUMN, APPS_POPULATED_TEST,
                            null, null);
            try {
                return resultCursor.moveToNext();
            } finally {
                resultCursor.close();
            }
        }

        /**
         * Full refresh, used when no published application data exists. For each table group it
         * calls the incremental updater if the provider already has rows, or the bulk loader if it
         * is empty, then records that table's server serial. Serial indexes used: 11 applications,
         * 5 latest, 2 chart, 3 categories, 7 publishers, 8 ratings.
         */
        private void updateDatabases() throws IOException {
            Log.d("RalvoVan", "Updating all databases");
            Intent broadcastIntent = new Intent(UPDATE_PROGRESS);

            broadcastIntent.putExtra("level", 0);
            sendBroadcast(broadcastIntent);

            SerialNumbersUpdater serials = new SerialNumbersUpdater();
            serials.performUpdate(UpdateService.this, 0);
            long[] serialNumbers = serials.getSerialNumbers();

            // Without serials no table is touched and the final progress level is never broadcast.
            if(serialNumbers == null) {
                Log.e("AppStore", "Problem getting serial numbers");
            } else {
                // Computed once and reused for ratings below, so ratings follow the same
                // updater-or-loader choice as applications, even after the loaders fill the table.
                boolean haveApps = providerHasEntries(ApplicationsProvider.CONTENT_URI);
                if(haveApps) {
                    new ApplicationUpdater().performUpdate(UpdateService.this, 12);
                    new ReleasesUpdater().performUpdate(UpdateService.this, 37);
                    new ChartUpdater().performUpdate(UpdateService.this, 50);
                } else {
                    new ApplicationLoader().performUpdate(UpdateService.this, 12);
                    new ReleasesLoader().performUpdate(UpdateService.this, 37);
                    new ChartLoader().performUpdate(UpdateService.this, 50);
                }

                updatesManager.setLastUpdateSerialForTable(
                        "applications", serialNumbers[11]);
                updatesManager.setLastUpdateSerialForTable(
                        "latest", serialNumbers[5]);
                updatesManager.setLastUpdateSerialForTable(
                        "chart", serialNumbers[2]);

                if(providerHasEntries(CategoriesProvider.CONTENT_URI)) {
                    new CategoriesUpdater().performUpdate(UpdateService.this, 62);
                } else {
                    new CategoriesLoader().performUpdate(UpdateService.this, 62);
                }

                updatesManager.setLastUpdateSerialForTable(
                        "categories", serialNumbers[3]);

                // Counts are recomputed only after categories are in place, since the pass walks
                // category rows.
                updateCategoryCounts();
                if(providerHasEntries(PublishersProvider.CONTENT_URI)) {
                    new PublishersUpdater().performUpdate(UpdateService.this, 75);
                } else {
                    new PublishersLoader().performUpdate(UpdateService.this, 75);
                }

                updatesManager.setLastUpdateSerialForTable(
                        "publishers", serialNumbers[7]);

                if(haveApps) {
                    new RatingsUpdater().performUpdate(UpdateService.this, 87);
                } else {
                    new RatingsLoader().performUpdate(UpdateService.this, 98);
                }
                updatesManager.setLastUpdateSerialForTable(
                        "RATINGS", serialNumbers[8]);

                broadcastIntent.putExtra("level", 100);
                sendBroadcast(broadcastIntent);
            }
        }

        /**
         * True if the provider returns any row with a non-null _id.
         */
        private boolean providerHasEntries(Uri providerUri) {
            Cursor resultCursor = getContentResolver().query(providerUri, ID_COLUMN,
                    "_id is not null", null, null);
            try {
                return resultCursor.moveToNext();
            } finally {
                resultCursor.close();
            }
        }

        /**
         * Incremental path: each table's stored serial is compared with the server's, and only
         * tables with a greater server serial are refreshed before the stored serial is advanced.
         * Example: a stored chart serial of 40 against a server value of 42 refreshes charts,
         * while equal values skip them. Progress broadcasts go out at fixed levels whether or not
         * a table was refreshed.
         */
        private void conditionallyUpdateDatabases() throws IOException {
            Intent broadcastIntent = new Intent(UPDATE_PROGRESS);

            broadcastIntent.putExtra("level", 0);
            sendBroadcast(broadcastIntent);

            SerialNumbersUpdater serials = new SerialNumbersUpdater();
            serials.performUpdate(UpdateService.this, 0);
            long[] serialNumbers = serials.getSerialNumbers();

            if(serialNumbers == null) {
                Log.e("AppStore", "Problem getting serial numbers");
            } else {
                broadcastIntent.putExtra("level", 12);
                sendBroadcast(broadcastIntent);
                if(updatesManager.getLastUpdateSerialForTable("publishers")
                        < serialNumbers[7]) {
                    PublishersUpdater publishers = new PublishersUpdater();
                    publishers.performUpdate(UpdateService.this, 12);
                    updatesManager.setLastUpdateSerialForTable(
                            "publishers", serialNumbers[7]);
                }

                broadcastIntent.putExtra("level", 25);
                sendBroadcast(broadcastIntent);
                // A newer categories serial also forces an applications refresh, even when the
                // applications serial is unchanged.
                if(updatesManager.getLastUpdateSerialForTable("categories")
                        < serialNumbers[3]) {
                    CategoriesUpdater categories = new CategoriesUpdater();
                    categories.performUpdate(UpdateService.this, 25);
                    updatesManager.setLastUpdateSerialForTable(
                            "categories", serialNumbers[3]);
                    ApplicationUpdater apps = new ApplicationUpdater();
                    apps.performUpdate(UpdateService.this, 37);
                    updatesManager.setLastUpdateSerialForTable(
                            "applications", serialNumbers[11]);
                } else {
                    if(updatesManager.getLastUpdateSerialForTable("applications")
                            < serialNumbers[11]) {
                        ApplicationUpdater apps = new ApplicationUpdater();
                        apps.performUpdate(UpdateService.this, 37);
                        updatesManager.setLastUpdateSerialForTable(
                                "applications", serialNumbers[11]);
                    }
                }

                broadcastIntent.putExtra("level", 50);
                sendBroadcast(broadcastIntent);
                if(updatesManager.getLastUpdateSerialForTable("chart")
                        < serialNumbers[2]) {
                    ChartUpdater charts = new ChartUpdater();
                    charts.performUpdate(UpdateService.this, 50);
                    updatesManager.setLastUpdateSerialForTable(
                            "chart", serialNumbers[2]);
                }

                broadcastIntent.putExtra("level", 67);
                sendBroadcast(broadcastIntent);
                if(updatesManager.getLastUpdateSerialForTable("RATINGS")
                        < serialNumbers[8]) {
                    RatingsUpdater ratings = new RatingsUpdater();
                    ratings.performUpdate(UpdateService.this, 67);
                    updatesManager.setLastUpdateSerialForTable(
                            "RATINGS", serialNumbers[8]);
                }

                broadcastIntent.putExtra("level", 75);
                sendBroadcast(broadcastIntent);

                broadcastIntent.putExtra("level", 87);
                sendBroadcast(broadcastIntent);

                if(updatesManager.getLastUpdateSerialForTable("latest")
                        < serialNumbers[5]) {
                    ReleasesUpdater releases = new ReleasesUpdater();
                    releases.performUpdate(UpdateService.this, 87);
                    updatesManager.setLastUpdateSerialForTable(
                            "latest", serialNumbers[5]);
                    // On this path category counts are recomputed only after release data changes.
                    updateCategoryCounts();
                }

                broadcastIntent.putExtra("level", 100);
                sendBroadcast(broadcastIntent);
            }
        }

        /**
         * Zeroes every category's count, then stores each category's count of visible apps. Each
         * parent then gets the sum of its children's counts, which replaces its own direct count.
         * Example: children with 3 and 2 apps under parent 1 give parent 1 a count of 5. A parent
         * id of 0 marks a top-level category.
         */
        private void updateCategoryCounts() {
            Map<Long, Long> parentMap = new HashMap<Long, Long>();
            ContentResolver resolver = getContentResolver();
            Cursor resultCursor = resolver.query(CategoriesProvider.CONTENT_URI,
                    ID_AND_PARENT_COLUMN, null, null, null);
            try {
                while(resultCursor.moveToNext()) {
                    parentMap.put(resultCursor.getLong(0), resultCursor.getLong(1));
                }
            } finally {
                resultCursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("count", 0);
            // A null selection resets every row, so counts for categories left without apps read
            // zero.
            resolver.update(CategoriesProvider.CONTENT_URI, values, null, null);

            Map<Long, Integer> parentCounts = new HashMap<Long, Integer>();

            for(Map.Entry<Long, Long> entry : parentMap.entrySet()) {
                String[] categoryIdArg = new String[] {
                    Long.toString(entry.getKey()), Build.VERSION.SDK,
                };
                resultCursor = resolver.query(ApplicationsProvider.CONTENT_URI, ID_COLUMN,
                        CAT_COUNT_QUERY, categoryIdArg, null);
                int count;

                try {
                    // Only the row count is used, so the projection is just _id.
                    count = resultCursor.getCount();
                } finally {
                    resultCursor.close();
                }
                values.put("count", count);
                resolver.update(ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI,
                        entry.getKey()), values, null, null);
                Long catParent = entry.getValue();
                // Parent 0 means no parent, so top-level categories add nothing to the sums.
                if(!catParent.equals(0L)) {
                    Integer parentCount = parentCounts.get(catParent);
                    if(parentCount == null) {
                        parentCounts.put(catParent, count);
                    } else {
                        parentCounts.put(catParent, parentCount + count);
                    }
                }
            }
            // Written after every child is processed, so the summed totals overwrite any direct
            // count set in the loop above.
            for(Map.Entry<Long, Integer> entry: parentCounts.entrySet()) {
                values.put("count", entry.getValue());
                resolver.update(ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI,
                        entry.getKey()), values, null, null);
            }
        }
    }

    /**
     * Reports whether a worker started by runUpdate is still running.
     */
    public boolean isUpdating() {
        return updaterThread != null && updaterThread.isAlive();
    }
}
