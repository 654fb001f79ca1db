/*
 * Handles one request per intent on the worker thread; onHandleIntent passes only SET_DOWNLOADED
 * on to setDownloaded. setDownloaded uses the map AudioCacheService has registered under the file
 * name if there is one, else reads the file, else starts an empty map. It then applies three
 * updates in order and writes the whole map back to the file. Every broadcast copies KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT from the request, so the receiver gets back what it sent. The
 * volatile destroyed flag, set on the main thread, is checked before the work and again before the
 * write.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded to PATH in the index file AUDIO_CACHE_FILENAME (not the one
 * AudioCacheService has open), then broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT,
 * or CANCELLED / ERROR. Started with startForegroundService, it stays in the foreground meanwhile.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "cloud.eltalio.kanikaracakuranmp3.extra.KEY";
    static final String EXTRA_PATH = "cloud.eltalio.kanikaracakuranmp3.extra.PATH";
    static final String EXTRA_AUTOPLAY = "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT";

    static final String BROADCAST_SAVED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so the notification is
     * up even while earlier intents are still being handled.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // A service started with startForegroundService must go to the foreground promptly.
        startForeground( R.id.audio_cache_updater_notification,
                AudioCacheSaver.createNotification( this, R.string.updating_audio_cache ) );

        return super.onStartCommand( intent, flags, startId );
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
        // A null intent or any other action is dropped without a broadcast.
        if ( intent != null && ACTION_SET_DOWNLOADED.equals( intent.getAction() ) )
            setDownloaded( intent );
    }

    private void setDownloaded( Intent request )
    {
        String filename = request.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME );
        String key = request.getStringExtra( EXTRA_KEY );
        String path = request.getStringExtra( EXTRA_PATH );

        // If any of the three extras is missing or empty, the result is ERROR; the broadcast still
        // echoes whatever extras the request did carry.
        if ( filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0 )
        {
            broadcast( BROADCAST_ERROR, request );
            return;
        }

        if ( destroyed )
        {
            broadcast( BROADCAST_CANCELLED, request );
            return;
        }

        try
        {
            File indexFile = getFileStreamPath( filename );

            // A registered map is updated in place, so anyone holding it sees the change without
            // rereading the file.
            AudioCacheMap map = AudioCacheService.findCacheMap( filename );
            if ( map == null )
            {
                // With no index file yet, a new empty map is used, so the first download creates
                // the index.
                if ( indexFile.isFile() )
                    map = AudioCacheMap.read( indexFile, AudioCacheService.getDefaultCacheSize() );
                else
                    map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
            }

            // Only the last path segment is kept: a path "/dir/song.mp3" stores "song.mp3", which
            // getFilePath later joins to the cache directory.
            map.setFileName( key, new File( path ).getName() );
            // The file name is set first because isCached needs both the flag and a non-empty
            // name; the status comes last, after the entry is complete.
            map.setCached( key, true );
            map.setStatus( key, CacheItem.CacheState.DOWNLOADED );

            // When a registered map was used, it keeps these changes; only the file write is
            // skipped.
            if ( destroyed )
            {
                broadcast( BROADCAST_CANCELLED, request );
                return;
            }

            // The whole map is written, replacing the file's previous contents.
            map.write( indexFile );
        }
        catch ( IOException | JSONException | IllegalArgumentException e )
        {
            broadcast( BROADCAST_ERROR, request );
            return;
        }

        // SAVED is sent only after write has returned without an exception.
        broadcast( BROADCAST_SAVED, request );
    }

    private void broadcast( String action, Intent request )
    {
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_KEY, request.getStringExtra( EXTRA_KEY ) );
        intent.putExtra( EXTRA_PATH, request.getStringExtra( EXTRA_PATH ) );
        intent.putExtra( EXTRA_AUTOPLAY, request.getBooleanExtra( EXTRA_AUTOPLAY, false ) );
        // Read as a Parcelable, so an extra of any parcelable type is copied; it is added only
        // when present.
        Parcelable autoplayIntent = request.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
        if ( autoplayIntent != null )
            intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
