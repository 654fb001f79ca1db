package cloud.eltalio.kanikaracakuranmp3;

import android.os.AsyncTask;

/**
 * Looks up information about a track in the background and hands it to the listener on the main
 * thread (not when the task was cancelled).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfoTask.Result> {
    public interface Listener {
        void onResult(String uri, int responseCode, String responseText, StreamInfo streamInfo);
    }

    /** responseCode when the request could not be made at all. */
    static final int NO_RESPONSE = -1;

    /** What a lookup found. */
    static final class Result {
        final String uri;
        final int responseCode;
        final String responseText;
        final StreamInfo streamInfo;

        Result(String uri, int responseCode, String responseText, StreamInfo streamInfo) {
            this.uri = uri;
            this.responseCode = responseCode;
            this.responseText = responseText;
            this.streamInfo = streamInfo;
        }
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(P... params) {
        // Only the first parameter is looked up; any others are ignored.
        if (params == null || params.length == 0 || params[0] == null) {
            // Not the listener's usual case: a null uri and NO_RESPONSE.
            return new Result(null, NO_RESPONSE, "nothing to look up", null);
        }
        return lookUp(params[0]);
    }

    /** Runs in the background. */
    protected abstract Result lookUp(P param);

    @Override
    protected void onPostExecute(Result result) {
        // Without a listener, or after cancel, the result is dropped.
        if (listener != null && result != null && !isCancelled()) {
            listener.onResult(result.uri, result.responseCode, result.responseText, result.streamInfo);
        }
    }

    /** The exception's message, or its class name when it has none. */
    static String describe(Exception e) {
        String message = e.getMessage();
        // e.g. "SocketTimeoutException" for a timeout thrown without a message.
        return message != null ? message : e.getClass().getSimpleName();
    }
}
