/*
 * Drives the whole app under Robolectric against the local stub host. It starts PodcastHost on
 * 8080 and resolves the launcher activity from the package manager's launch intent. It then builds
 * that activity visible and polls through AppHarness until the list adapter has rows. Finally it
 * prints the title and each row's title and status, then draws the window's decor view into a PNG.
 * The host stays open for the whole run so feed and audio requests made while waiting can reach
 * it, and the activity is destroyed before the host closes.
 */
package com.mivorio.dev459376.app704211;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): serves stubs/podcast-host/ on localhost:8080, launches the launcher
 * activity as a user does, waits until the episode list shows, prints its rows and writes a
 * screenshot to target/podcast-start.png. Not a test: run it with
 * `mvn -q test -Dtest=PodcastStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PodcastStart {

    /**
     * Marked as a test only so the Robolectric runner supplies the Android environment and the
     * qualifiers above.
     */
    @Test
    public void start() throws Exception {
        // The fixed port fails if another process already holds 8080.
        try (PodcastHost host = new PodcastHost(PodcastHost.sampleRoot(), 8080)) {
            AppHarness harness = new AppHarness();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class name comes from the manifest's launcher entry, so this follows whatever
            // activity the app declares there.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // visible() attaches the window so the decor view is laid out with a real size; the
            // screenshot below needs a non-zero width and height.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(launcher, launch).setup().visible();
            Activity activity = controller.get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // The null check comes first so the count is only read once an adapter is set.
            harness.runUntil("the episode list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30000);
            harness.settle();

            System.out.println(activity.getTitle());
            java.util.List<TextView> titles = new java.util.ArrayList<>();
            java.util.List<TextView> statuses = new java.util.ArrayList<>();
            // Titles and statuses are gathered separately in tree order and paired by index below,
            // so each row must hold exactly one of each or statuses.get(i) can fail.
            collect(list, R.id.item_title, titles);
            collect(list, R.id.item_status, statuses);
            for (int i = 0; i < titles.size(); i++) {
                System.out.println("  " + (i + 1) + ". " + titles.get(i).getText() + "  " + statuses.get(i).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the w360dp-h640dp
            // qualifier.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory; FileOutputStream fails if
            // target/ does not exist.
            File out = new File("target/podcast-start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
            // Ended inside the try so the activity is gone before the host stops.
            controller.pause().stop().destroy();
        }
    }

    /** The views with this id under the list, in row order. */
    static void collect(View view, int id, java.util.List<TextView> found) {
        // Depth-first, in child order; a matching view is not searched further, and the cast
        // throws if the id sits on a view that is not a TextView.
        if (view.getId() == id) {
            found.add((TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }
}
