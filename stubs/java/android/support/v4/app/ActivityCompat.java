/*
 * Stand-in for the Android support library's ActivityCompat: runtime-permission calls handed to
 * the framework Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(final Activity activity, final String[] permissions,
            final int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
