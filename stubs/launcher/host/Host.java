/*
 * The host's part of running the app under Robolectric, for the launcher and the tests alike:
 * Android would grant the permissions of so old a target at install, build the activities and
 * services that are started, and hand a binding client the binder of the service's own onBind.
 * Robolectric only records starts and binds, so this does that much and no more.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ralvovan.androidclient.ReportingDownloadService;
import com.ralvovan.androidclient.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the manifest's permissions and builds the services that clients bind to. */
    public static UpdateService install() throws Exception {
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        final ReportingDownloadService downloads = Robolectric.buildService(ReportingDownloadService.class).create().get();
        bind(downloads);
        final UpdateService updates = Robolectric.buildService(UpdateService.class).create().get();
        bind(updates);
        return updates;
    }

    /** Hands whoever binds to the service the binder of its own onBind. */
    private static void bind(final Service service) {
        final Intent intent = new Intent(app(), service.getClass());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Builds and shows the activity an intent asks for, as Android resolves it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(final Intent intent) throws Exception {
        final ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
        final Class<T> type = (Class<T>) Class.forName(resolved.activityInfo.name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the next activity that the app asked for. */
    public static <T extends Activity> T startNext() throws Exception {
        final Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : Host.<T>start(next);
    }

    /** Runs the starts of UpdateService that the app asked for. */
    public static void runStartedServices(final UpdateService updates) {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            updates.onStartCommand(started, 0, 1);
        }
    }

    /** Lets the main thread run what background work posts to it, until the update has ended. */
    public static void settle(final UpdateService updates) throws InterruptedException {
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (updates.isUpdating());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
