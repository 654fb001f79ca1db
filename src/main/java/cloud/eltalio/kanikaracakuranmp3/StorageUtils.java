package cloud.eltalio.kanikaracakuranmp3;

import android.os.Environment;

/** The state of the external storage, where downloads are cached. */
final class StorageUtils {
    private StorageUtils() {
    }

    /** The external storage is mounted for reading and writing (MEDIA_MOUNTED). */
    static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Files can be written to the external storage. MEDIA_MOUNTED already means read/write access
     * (read-only media report MEDIA_MOUNTED_READ_ONLY), so this is isMounted().
     */
    static boolean isStorageAvailable() {
        return isMounted();
    }

    /** A download can be stored: it needs writable external storage. */
    static boolean canDownload() {
        return isStorageAvailable();
    }
}
