package cloud.eltalio.kanikaracakuranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every INTERVAL_MS milliseconds between start() and stop();
 * the screens use it to blink the time while paused.
 */
public class RepeatingTask {
    static final long INTERVAL_MS = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Only reposts while running, so stop() ends the chain even if a tick is already under
            // way.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /** Starts the runs, the first one an interval from now; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Drops the tick that is still pending.
        handler.removeCallbacks(tick);
    }
}
