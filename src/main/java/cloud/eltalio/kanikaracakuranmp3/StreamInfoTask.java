package cloud.eltalio.kanikaracakuranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 stream server's status page, "7.html" at the stream's base url (for
 * "http://host:8000/;stream.mp3" that is "http://host:8000/7.html").
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; reading stops here in case the server sends audio instead. */
    private static final int MAX_PAGE_BYTES = 8192;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Result lookUp(String uri) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl, "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode does the request; a refused connection or a timeout throws here.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                // For an error status the listener gets the status message as text and no
                // StreamInfo.
                return new Result(uri, responseCode, message != null ? message : "", null);
            }
            String page = readPage(connection.getInputStream());
            // A 200 response that is not a status page still reaches the listener, with its text
            // and a null StreamInfo.
            return new Result(uri, responseCode, page, StreamInfo.parse(page));
        } catch (IOException | ClassCastException e) {
            return new Result(uri, NO_RESPONSE, describe(e), null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The size is checked before each read, so up to one buffer more can arrive: at most
            // 8192 + 1023 = 9215 bytes.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so any bytes decode without error.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
