/*
 * Launches the client's main activity through Robolectric and checks where it sends the user. The
 * first test checks that a fresh launch starts UpdateService, opens the categories screen and
 * posts notification 1341. UpdatesAndSelfUpdateTest shows SelfUpdateCheckerThread posting under
 * that same id. The second test checks that a stored view preference sends the launch to the chart
 * action or to LatestActivity instead. Both tests hand the UpdateService returned by Host.install
 * to Host.settle before they end.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.ralvovan.androidclient.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStartsTheUpdateAndOpensTheCategories() throws Exception {
        final UpdateService updates = Host.install();
        Robolectric.buildActivity(RalvoVanClient.class).setup();

        // getNextStartedService takes the next queued service start, so this check has to come
        // before anything else starts a service.
        assertEquals(UpdateService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        final CategoryActivity categories = Host.startNext();
        Host.settle(updates);
        assertEquals(View.VISIBLE, categories.findViewById(R.id.popularButton).getVisibility());
        assertEquals(View.VISIBLE, categories.findViewById(R.id.latestButton).getVisibility());
        // Each list screen hides the button for itself and shows the other two, as ListScreensTest
        // also checks for the popular and latest screens.
        assertEquals(View.GONE, categories.findViewById(R.id.categoriesButton).getVisibility());

        // The launch also started the self-update check, which finds the stand-in's newer client.
        final NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Store.waitUntil keeps idling the main looper for up to ten seconds, since the
        // notification may only appear after the launch has returned.
        Store.waitUntil(() -> shadowOf(notifications).getNotification(1341) != null);
    }

    @Test
    public void launchOpensTheStoredView() throws Exception {
        final UpdateService updates = Host.install();
        final PreferencesUtil prefs = new PreferencesUtil(Host.app());
        prefs.setView(PreferencesUtil.VIEW_POPULAR);
        Robolectric.buildActivity(RalvoVanClient.class).setup();
        // With VIEW_POPULAR stored, only the started intent's action is checked; the chart screen
        // itself is never built here.
        assertEquals(AbstractRalvoVanActivity.START_CHART_ACTION, Store.nextStarted().getAction());

        // The same preferences object is changed and a second launch is run, so the stored view is
        // read again on each launch.
        prefs.setView(PreferencesUtil.VIEW_LATEST);
        Robolectric.buildActivity(RalvoVanClient.class).setup();
        // With VIEW_LATEST stored, the next started activity is built and must be a
        // LatestActivity.
        final Object latest = Host.startNext();
        assertNotNull(latest);
        assertEquals(LatestActivity.class, latest.getClass());
        Host.settle(updates);
    }
}
