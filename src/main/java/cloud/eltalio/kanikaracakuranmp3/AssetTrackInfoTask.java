package cloud.eltalio.kanikaracakuranmp3;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks that a bundled asset opens: 200 with its length in bytes as the text, or 404 with the
 * error. The descriptor is closed afterwards. An asset has no uri, so the listener gets null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Result lookUp(AssetFileDescriptor descriptor) {
        try {
            // Opening the stream is the actual check. An asset that cannot be opened throws
            // IOException and gives 404.
            FileInputStream in = descriptor.createInputStream();
            try {
                // getLength is -1 (UNKNOWN_LENGTH) when the descriptor runs to the end of its
                // file, so the text can be "-1".
                return new Result(null, HttpURLConnection.HTTP_OK, String.valueOf(descriptor.getLength()), null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new Result(null, HttpURLConnection.HTTP_NOT_FOUND, describe(e), null);
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed together with its stream
            }
        }
    }
}
