/*
 * Stand-in for the Android support library's ViewCompat (under the short name the app's code
 * uses): c(View) redraws a view on the next animation frame, e.g. after it took new insets.
 */
package android.support.v4.view;

import android.view.View;

public final class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
