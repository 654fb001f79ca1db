/*
 * Stand-in for the ad network: it shows no ad. The ad containers stay empty and hidden, and a
 * launch "with interstitial" starts its screen at once, without an interstitial.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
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
    }

    /** Runs the launcher at once; no interstitial is shown. */
    static void launchWithInterstitial(Activity activity, Runnable launcher) {
        if (launcher != null) {
            launcher.run();
        }
    }

    /** The app came back to the foreground: with no interstitials there is nothing to reset. */
    static void resetInterstitial() {
    }

    /** A screen stopped: no ad is held, so there is nothing to let go. */
    static void onActivityStopped(Activity activity) {
    }
}
