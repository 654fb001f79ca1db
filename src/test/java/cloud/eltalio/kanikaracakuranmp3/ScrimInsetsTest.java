/*
 * Checks, with Robolectric's native graphics so that pixels are really drawn, that
 * ScrimInsetsFrameLayout and ScrimInsetsLinearLayout paint their insetForeground colour only over
 * the system-window insets. Each layout gets insets of 10 left, 50 top, 0 right and 20 bottom. It
 * is then placed in a 200 × 300 parent, drawn to a bitmap, and sampled inside each band and just
 * outside it.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    /**
     * An opaque colour that must equal the insetForeground value given in the attribute set.
     */
    private static final int SCRIM = 0xFF00FF00;
    private static final int WIDTH = 200;
    private static final int HEIGHT = 300;

    @Test
    public void bothLayoutsPaintTheScrimOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FF00FF00").build();

        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attrs);
        // The Rect holds left, top, right and bottom: 10 left, 50 top, no right inset and 20
        // bottom.
        frame.fitSystemWindows(new Rect(10, 50, 0, 20));
        assertScrimOverInsets("ScrimInsetsFrameLayout", frame);

        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attrs);
        linear.fitSystemWindows(new Rect(10, 50, 0, 20));
        assertScrimOverInsets("ScrimInsetsLinearLayout", linear);
    }

    /** Draws the layout as its parent does and checks the bands: top 50, bottom 20, left 10. */
    private static void assertScrimOverInsets(String name, View layout) {
        // The parent measures and lays out the layout at exactly 200 × 300 before drawing, as a
        // window would.
        FrameLayout parent = new FrameLayout(layout.getContext());
        parent.addView(layout, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, WIDTH, HEIGHT);
        // A new ARGB_8888 bitmap starts fully transparent, so 0 marks a pixel that nothing
        // painted.
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));

        for (int x : new int[] {0, 100, WIDTH - 1}) {
            // Rows 0 to 49 form the top band and rows 280 to 299 the bottom band (HEIGHT - 20 =
            // 280). Both are sampled at the left, middle and right.
            for (int y : new int[] {0, 25, 49, HEIGHT - 20, HEIGHT - 1}) {
                assertEquals(name + " at " + x + "," + y, SCRIM, bitmap.getPixel(x, y));
            }
        }
        // Column 9 is the last of the left band and column 10 the first outside it. Rows 50 and
        // 279 lie just outside the top and bottom bands.
        assertEquals(name + " left band", SCRIM, bitmap.getPixel(9, 150));
        assertEquals(name + " below the top band", 0, bitmap.getPixel(100, 50));
        assertEquals(name + " above the bottom band", 0, bitmap.getPixel(100, HEIGHT - 21));
        assertEquals(name + " right of the left band", 0, bitmap.getPixel(10, 150));
        assertEquals(name + " right edge (no inset)", 0, bitmap.getPixel(WIDTH - 1, 150));
    }
}
