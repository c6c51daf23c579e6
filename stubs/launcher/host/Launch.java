/*
 * The start: a short Robolectric launcher, the app's host here (not a test). It launches
 * RalvoVanClient, does the host's part (Host), lets UpdateService fetch the catalogue from the
 * store stand-in, then prints the rows of the screen it landed on and writes a PNG of that screen
 * to target/screen.png. Run it with stubs/launch.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovan.androidclient.R;
import com.ralvovan.androidclient.RalvoVanClient;
import com.ralvovan.androidclient.UpdateService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(Launch.class);
        for (final Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        final UpdateService updates = Host.install();
        Robolectric.buildActivity(RalvoVanClient.class).setup();
        Host.runStartedServices(updates);
        final Activity screen = Host.startNext();
        Host.settle(updates);

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        final View list = screen.findViewById(R.id.application_list);
        if (list instanceof ExpandableListView) {
            final ExpandableListAdapter adapter = ((ExpandableListView) list).getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                System.out.println(text(adapter.getGroupView(group, true, null, (ViewGroup) list)));
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    System.out.println("    " + text(adapter.getChildView(group, child, false, null, (ViewGroup) list)));
                }
            }
        } else if (list instanceof ListView) {
            final ListAdapter adapter = ((ListView) list).getAdapter();
            for (int row = 0; row < adapter.getCount(); row++) {
                System.out.println(text(adapter.getView(row, null, (ViewGroup) list)));
            }
        }

        final View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        final Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }

    /** The texts of a row's TextViews, joined. */
    private static String text(final View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        final StringBuilder texts = new StringBuilder();
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                final String child = text(((ViewGroup) row).getChildAt(i));
                if (!child.isEmpty()) {
                    texts.append(texts.length() == 0 ? "" : " | ").append(child);
                }
            }
        }
        return texts.toString();
    }
}
