/*
 * Checks a remote track by sending only a HEAD request, so no audio body is downloaded, and turns
 * the status code and message into a Result.
 */
package cloud.eltalio.kanikaracakuranmp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the track with HEAD and reports its HTTP response code and message.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Result lookUp(String uri) {
        try {
            return request(uri, "HEAD");
        } catch (IOException | ClassCastException e) {
            // A uri that isn't http or https yields a connection that isn't an HttpURLConnection,
            // so the cast throws ClassCastException. That case and network errors give a
            // NO_RESPONSE result.
            return new Result(uri, NO_RESPONSE, describe(e), null);
        }
    }

    private static Result request(String uri, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            int responseCode = connection.getResponseCode();
            String message = connection.getResponseMessage();
            return new Result(uri, responseCode, message != null ? message : "", null);
        } finally {
            connection.disconnect();
        }
    }
}
