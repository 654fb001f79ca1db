/*
 * Handles one request at a time on IntentService's worker thread. The item's audio is copied from
 * the network, the app's assets or a local file into the public folder for the chosen sound type.
 * It is then entered in the media store with only that type's flag set and made the system default
 * for the type. Each non-null intent ends in exactly one local broadcast: RINGTONE_SET on success,
 * or ERROR for any IOException or RuntimeException, with no cause attached.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes an episode's audio the phone's ringtone, notification or alarm sound: copies it into the
 * matching public folder, registers it with the media store and sets it as the default. Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The AudioItem travels as a Parcelable. EXTRA_AUDIO_FOLDER is the asset folder that an asset
     * item's uri is relative to.
     */
    static final String EXTRA_AUDIO_ITEM = "cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = "cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.ERROR";

    /**
     * Used for both connecting and reading when a remote episode is downloaded.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            setRingtone(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.uri.isEmpty()) {
            throw new IOException("no audio to use");
        }
        // Checked first, so an unknown type fails before storage is touched or anything is copied.
        String directoryType = getDirectoryType(type);
        if (!StorageUtils.isStorageAvailable()) {
            throw new IOException("external storage is not available");
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // mkdirs() returning false is an error only when the folder still doesn't exist.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        // Named after the uri, so setting the same episode again overwrites the earlier copy.
        File target = new File(directory, getFileName(item.uri));
        copyAudio(item, folder, target);

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(target.getName()));
        // Read after the copy, so it is the number of bytes written.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // getContentUriForPath picks the internal or external audio table from where the path
        // lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set earlier under the same path is replaced, not listed twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // A null result means no row was made; the copied file stays in the folder.
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("the media store did not take " + path);
        }
        // A RuntimeException from here, such as a SecurityException when the app may not change
        // system settings, becomes an ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }
    }

    /** The uri's last path segment (without a query), made safe as a file name. */
    static String getFileName(String uri) {
        String name = uri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() || name.startsWith(".") ? "ringtone" + name : name;
    }

    /**
     * Uses the lower-cased text after the last dot, so "a.MP3" finds the mp3 type. No dot, or an
     * extension MimeTypeMap doesn't know, gives audio/mpeg.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    /** Copies the item's audio from the app's assets, a file or the network into target. */
    private void copyAudio(AudioItem item, String folder, File target) throws IOException {
        // The checks go in order: isRemote(), then isAsset(), and anything else is read as a file
        // path.
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int responseCode = connection.getResponseCode();
                // Any status other than 200 fails before the target file is opened.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
                copy(connection.getInputStream(), target);
            } finally {
                connection.disconnect();
            }
        } else if (item.isAsset()) {
            // With no folder, the uri itself is the asset path.
            String assetPath = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(assetPath), target);
        } else {
            // A file: uri is reduced to its decoded path; any other string is used as a path as it
            // stands.
            String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
            copy(new FileInputStream(path), target);
        }
    }

    /** Copies in to target and closes in; a partly written target is deleted. */
    private static void copy(InputStream in, File target) throws IOException {
        // If FileOutputStream can't open the target, the outer finally still closes in.
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                done = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (!done) {
                target.delete();
            }
        }
    }
}
