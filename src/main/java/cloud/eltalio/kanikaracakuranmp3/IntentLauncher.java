package cloud.eltalio.kanikaracakuranmp3;

import android.app.Activity;
import android.content.Intent;

/** Starts an intent from an activity when run (e.g. after an interstitial ad). */
public class IntentLauncher implements Runnable {
    /**
     * Held until run, so the launcher keeps this activity referenced for as long as the launcher
     * lives.
     */
    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
