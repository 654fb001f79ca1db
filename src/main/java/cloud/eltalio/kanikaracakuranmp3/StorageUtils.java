package cloud.eltalio.kanikaracakuranmp3;

import android.os.Environment;

/** The state of the external storage, where downloads are cached. */
final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Files can be written to the external storage: it is mounted for reading and writing
     * (MEDIA_MOUNTED; read-only media report MEDIA_MOUNTED_READ_ONLY).
     */
    static boolean isStorageAvailable() {
        // The constant is on the left, so a null state from the platform gives false instead of
        // throwing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
