/*
 * Turns each request into exactly one broadcast, or none when the intent itself is null.
 * onHandleIntent runs on the service's single worker thread: it checks the file name, reads and
 * parses the index, and registers the map only if the service was not destroyed in the meantime.
 * The destroyed flag is the only state shared between the main thread, which sets it in onDestroy,
 * and the worker. MERGE_AND_DELETE is never acted on here; it is only passed back so the receiver
 * can decide.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file (in getFileStreamPath) on its worker thread, registers the map with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_FILENAME = "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "cloud.eltalio.kanikaracakuranmp3.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.ERROR";

    // Set on the main thread in onDestroy, read by the worker thread.
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent produces no broadcast, since there is no file name to report.
        if ( intent == null )
            return;

        String filename = intent.getStringExtra( EXTRA_FILENAME );
        boolean mergeAndDelete = intent.getBooleanExtra( EXTRA_MERGE_AND_DELETE, false );

        // A missing or empty name is reported as ERROR with the name as given, so receivers must
        // accept a null FILENAME.
        if ( filename == null || filename.length() == 0 )
        {
            broadcast( BROADCAST_ERROR, filename, mergeAndDelete );
            return;
        }

        // This check catches a destroy that happened before this intent's turn came; the one after
        // the read catches a destroy during the read.
        if ( destroyed )
        {
            broadcast( BROADCAST_CANCELLED, filename, mergeAndDelete );
            return;
        }

        AudioCacheMap map;
        try
        {
            File file = getFileStreamPath( filename );
            // An absent file and a directory both fail isFile, so both count as not found rather
            // than as an error.
            if ( !file.isFile() )
            {
                broadcast( BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete );
                return;
            }

            // An index holding more entries than the default size loses its least recently used
            // entries while being parsed.
            map = AudioCacheMap.read( file, AudioCacheService.getDefaultCacheSize() );
        }
        catch ( IOException | JSONException | IllegalArgumentException e )
        {
            // IllegalArgumentException: getFileStreamPath refuses a name with a path separator.
            broadcast( BROADCAST_ERROR, filename, mergeAndDelete );
            return;
        }

        // A map read after the service was destroyed is dropped, not registered.
        if ( destroyed )
        {
            broadcast( BROADCAST_CANCELLED, filename, mergeAndDelete );
            return;
        }

        // The map is registered before the LOADED broadcast, so a receiver can look it up by
        // FILENAME at once.
        AudioCacheService.registerCache( filename, map );
        broadcast( BROADCAST_LOADED, filename, mergeAndDelete );
    }

    private void broadcast( String action, String filename, boolean mergeAndDelete )
    {
        Intent intent = new Intent( action );
        // Every category of the intent must appear in a filter for it to match, so receivers'
        // filters have to list CATEGORY_DEFAULT.
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MERGE_AND_DELETE, mergeAndDelete );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
