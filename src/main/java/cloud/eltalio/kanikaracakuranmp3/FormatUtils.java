package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Text for times, durations and download progress. */
final class FormatUtils {
    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative gives "0:00". */
    static String formatTime(int ms) {
        // Truncates: 59999 ms gives "0:59".
        return formatDuration(ms / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on; negative gives "0:00". */
    static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills format's two %s with the readable sizes of bytes and total. */
    static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /** Fills format's %s with the readable size of bytes. */
    static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes as whole kibibytes, clamped to 0..Integer.MAX_VALUE, so two counts scaled alike keep
     * their ratio in a progress bar.
     */
    static int toScaledInt(long bytes) {
        // The shift divides by 1024, rounding down: 1536 bytes gives 1. Negative input stays
        // negative and is clamped to 0 below.
        long kib = bytes >> 10;
        if (kib < 0) {
            return 0;
        }
        return kib > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) kib;
    }
}
