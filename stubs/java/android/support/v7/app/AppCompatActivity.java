/*
 * Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
 * "support" calls go to the framework's own action bar, options menu and FragmentManager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private android.app.ActionBar wrappedActionBar;
    private ActionBar supportActionBar;

    /** The toolbar becomes the window's action bar (the theme must have none of its own). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Wraps the framework action bar; null when the activity has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (actionBar != wrappedActionBar) {
            wrappedActionBar = actionBar;
            supportActionBar = new ActionBar(actionBar);
        }
        return supportActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public FragmentManager getSupportFragmentManager() {
        // Gives the framework FragmentManager, where the support class gives the support one.
        return getFragmentManager();
    }

    /** Subclasses retain their own object through onRetainCustomNonConfigurationInstance. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Nothing is retained across a configuration change unless a subclass returns something. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
