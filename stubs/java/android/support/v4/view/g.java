/*
 * Stand-in for the Android support library's MenuItemCompat (under the short name the app's code
 * uses): b(MenuItem) expands the item's action view (the refresh item's progress bar) and
 * a(MenuItem) collapses it again. The menu item declares an actionLayout and showAsAction
 * "collapseActionView".
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    /** Hides the action view; true when the item collapsed. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Shows the action view; true when the item expanded. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
