package cloud.eltalio.kanikaracakuranmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It builds the screen through the subclass's setContentView(), makes
 * the layout's @id/toolbar the action bar (with an up arrow on a detail screen), reports the
 * toolbar colours, schedules the delayed ad load and takes the up button back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after the screen shows the delayed ad load runs. */
    static final long DELAYED_AD_LOAD_MS = 1000;

    /** Marks a colour that is not set. */
    static final int COLOR_NOT_SET = -1;

    private final Handler delayedAdHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so it can still fire after the screen starts finishing. The check
     * skips the ad load then.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** True from onCreate until the delayed ad load has run once. */
    private boolean delayedAdLoadPending;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so findViewById below can find @id/toolbar in the subclass's layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow appears only on a detail screen whose isParentReachable() holds.
                // onOptionsItemSelected likewise acts on home only for detail screens.
                if (actionBar != null && isDetailActivity() && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Set last. The load is scheduled from onResume, which follows onCreate, and only
        // onDelayedAdLoad clears the flag.
        delayedAdLoadPending = true;
    }

    /**
     * The toolbar colours are reported once the subclass's onCreate has finished, so the views
     * that onToolbarSwatchReady tints (some inflated from stubs in onCreate) exist by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int primaryColor = COLOR_NOT_SET;
            if (toolbar != null) {
                Drawable background = toolbar.getBackground();
                if (background instanceof ColorDrawable) {
                    // Only a plain colour background gives a value; a gradient or image reports
                    // COLOR_NOT_SET. Opaque white (0xFFFFFFFF) is also -1 as an int, so it reads
                    // as not set.
                    primaryColor = ((ColorDrawable) background).getColor();
                }
            }
            // The toolbar sets no text colour of its own; the screens fall back to their theme.
            onToolbarSwatchReady(primaryColor, COLOR_NOT_SET);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delayedAdLoadPending) {
            // Removing first keeps a single pending load when onResume runs again before the load
            // fires.
            delayedAdHandler.removeCallbacks(delayedAdLoad);
            delayedAdHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
        }
    }

    @Override
    protected void onPause() {
        // Leaving within DELAYED_AD_LOAD_MS cancels the load. The pending flag stays set, so the
        // next onResume schedules it again with a full delay.
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The main looper outlives the activity. Without this the runnable could still run after
        // destruction, and it keeps the activity referenced until it does.
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Runs once per onCreate, a moment after the screen first shows. Screens extend it to load
     * their ad; this base part records that the load ran, so it is not scheduled again.
     */
    public void onDelayedAdLoad() {
        // A screen that overrides this must call super, or the flag stays set and every onResume
        // schedules the ad load again.
        delayedAdLoadPending = false;
    }

    /**
     * The toolbar is the action bar, so it shows the activity title. The framework passes the
     * title on only from onPostCreate, so the action bar gets it at once as well.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The screens inflate their menu and return this; display says whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // This overload is not the framework callback; it runs only when a screen calls it.
        super.onCreateOptionsMenu(menu);
        return display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            String parentClassName = getParentClassName(this);
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // CLEAR_TOP returns to a parent instance already in the back stack and closes the
                // screens above it, instead of stacking a second one. finish() closes this screen
                // when there is no such instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The full class name of the activity's default parent screen, or null when it has none. */
    static String getParentClassName(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        int index = ParentNames.getDefaultIndex(activity);
        // A missing array or an out-of-range default index means no parent, so the up button falls
        // through to the default handling.
        if (parents == null || index < 0 || index >= parents.length) {
            return null;
        }
        return ParentNames.getClassName(activity, parents[index]);
    }

    /** Lays out the screen (calls setContentView with the screen's layout). */
    protected abstract void setContentView();

    /**
     * The toolbar's colours once the screen is built: the background colour and the text colour,
     * each -1 when not set.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Entries are class names relative to the package, e.g. "Podcast18871". */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides whether a screen can offer "up" to its parent.
     */
    public static class ParentChecker {
        /**
         * The parent is reachable when the activity is an AndromoActivity whose default parent
         * (getParentClassNamesArray() at ParentNames.getDefaultIndex) is an activity declared in
         * the manifest, and the screen style is "material": only material-style screens have the
         * toolbar whose up arrow leads there.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String className = getParentClassName((AndromoActivity) activity);
            if (className == null) {
                return false;
            }
            try {
                // Throws NameNotFoundException unless the class is an activity declared in this
                // app's manifest. Nothing is started here.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
