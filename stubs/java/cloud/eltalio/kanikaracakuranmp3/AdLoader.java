/*
 * Stand-in for the ad network: it shows no ad. The ad containers stay empty and hidden, and a
 * launch "with interstitial" starts its screen at once, without an interstitial.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class AdLoader {
    private static final String TAG = "AdLoader";

    /** Screen launches since the last reset (an ad network would pace its interstitials by it). */
    private static int launchesSinceReset;
    /** The activity whose ad container was last filled (here: emptied), until it stops. */
    private static WeakReference<Activity> adActivity;

    private AdLoader() {
    }

    /** The content ad of a list screen: none, so the container is emptied and hidden. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        load(activity, container);
    }

    /** The banner of a screen: none, so the container is emptied and hidden. */
    static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        adActivity = activity != null ? new WeakReference<>(activity) : null;
    }

    /** Runs the launcher at once; no interstitial is shown. */
    static void launchWithInterstitial(Activity activity, Runnable launcher) {
        launchesSinceReset++;
        Log.d(TAG, "launch " + launchesSinceReset + " since reset, no interstitial");
        if (launcher != null) {
            launcher.run();
        }
    }

    /** Starts counting launches anew (the app came back to the foreground). */
    static void resetInterstitial() {
        launchesSinceReset = 0;
    }

    /** Forgets the activity when it is the one the ad container belonged to. */
    static void onActivityStopped(Activity activity) {
        if (adActivity != null && adActivity.get() == activity) {
            adActivity = null;
        }
    }
}
