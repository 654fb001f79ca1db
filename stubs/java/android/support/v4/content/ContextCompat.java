/*
 * Stand-in for the Android support library's ContextCompat: the two helpers the app calls, each
 * handed to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {
    /** Starts a foreground service. */
    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support library, never uses startService below API 26.
        context.startForegroundService(intent);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
