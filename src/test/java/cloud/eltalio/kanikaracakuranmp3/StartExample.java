/*
 * Launches the list and waits until its adapter has at least one row. It then measures and lays
 * out the decor view at 1080 × 1920 by hand, so the rows have sizes before they are printed and
 * drawn. Native graphics mode makes the bitmap hold real pixels, and the test passes once a
 * non-empty PNG is written.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example, left out of the normal test run: launches the app as a phone's launcher does,
 * against the stand-in feed served on localhost:8071, prints the rows on screen and writes a
 * screenshot to target/start-example.png. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast18871.class.getName());
        Podcast18871 activity = Robolectric.buildActivity(Podcast18871.class, launcher).setup().get();
        // Waits for any row count above zero rather than a fixed number, so any feed content will
        // do.
        host.until("the episodes to be listed", () -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() > 0);
        host.settle();

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("Rows on screen:");
        printRows(activity.recyclerView);

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist,
        // since FileOutputStream does not create folders.
        File png = new File("target/start-example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    private static void printRows(View view) {
        // A depth-first walk that prints the text of each item_title TextView and does not descend
        // below it; other leaf views are skipped.
        if (view.getId() == R.id.item_title && view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printRows(group.getChildAt(i));
            }
        }
    }
}
