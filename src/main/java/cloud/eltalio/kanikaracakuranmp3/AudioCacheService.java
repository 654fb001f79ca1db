package cloud.eltalio.kanikaracakuranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Registry of cache maps keyed by cache file name. It is static so the saver and updater
     * services can reach the maps without a reference to this service. Created lazily by
     * registerCache, so it may be null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * lastChangeTime and lastSaveTime together form the dirty flag: the cache counts as unsaved
     * only while the last change is newer than the last confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the running save started; a confirmed save covers only the changes made before it.
    private long saveStartTime;
    /**
     * Cache file the active map belongs to. An empty string means no file has been chosen yet, so
     * downloads go to a temporary map.
     */
    private String currentFile = "";
    /**
     * File handed to the saver and not yet answered. Saver broadcasts for any other file are
     * ignored, and startSaver skips a second save of the same file.
     */
    private String savingFile;
    /**
     * File handed to the loader and not yet answered. Loader results for other files are ignored,
     * and loadCache skips a repeat request for the same file.
     */
    private String loadingFile;
    /**
     * A load waiting for the running save to finish. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR.
     */
    private String queuedFile = "";
    
    // Foreground notification support.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // The number of active downloads, which keep the service in the foreground.
    private int activeDownloads;

    private CacheStatusListener listener;
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs this service started downloading itself. Only these, or downloads for the current file,
     * decrement activeDownloads. The set is dropped back to null once empty.
     */
    private Set<String> pendingDownloads;

    // Broadcasts the results of file deletions made by the cache.
    private AudioCacheMap.DeletionListener deleteListener = new AudioCacheMap.DeletionListener()
    {
        @Override
        public final void onFileDeleted( String key, String path, boolean deleted )
        {
            if ( deleted )
                broadcastDeleted( key, path );
            else
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
        }
    };

    /**
     * Temporary map used before any cache file is selected. When setCurrentCache first picks a
     * file, its items are merged into that file's map.
     */
    private AudioCacheMap cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );

    // An internal status listener to always broadcast status changes.
    private CacheStatusListener statusBroadcaster = new CacheStatusListener()
    {
        @Override
        public final void onStatusChanged( String key, CacheItem.CacheState status )
        {
            // Every status change marks the cache as dirty, so the next saveIfChanged will write
            // it.
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange( key, status );

            if ( listener != null )
                listener.onStatusChanged( key, status );
        }
    };

    // Receives broadcasts from file downloaders.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME" );
            // Downloads tagged with another cache file are still processed if their key exists in
            // the current map. The isCurrentFile test only widens what is accepted.
            boolean isCurrentFile = ( filename != null && filename.equals( currentFile ) );

            if ( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" );
                // Ignore downloads for keys this cache knows nothing about, unless they were
                // started for the current file.
                if ( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cache.hasItem( fromUri ) ) )
                {
                    String toPath = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH" );
                    cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADING );

                    // A download started elsewhere but reported here is adopted as pending and
                    // counted, so its later completion decrements the counter it incremented.
                    if ( !isPending( fromUri ) )
                        activeDownloads++;
                    markPending( fromUri );

                    broadcastDownloading( fromUri, toPath );
                }
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    if ( isCurrentFile || cache.hasItem( fromUri ) )
                    {
                        String toPath = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH" );

                        cache.setCached( fromUri, true );
                        cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );

                        // Autoplay runs only after the item is marked cached and DOWNLOADED, so
                        // the player sees a ready file.
                        if ( intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false ) )
                        {
                            // Autoplay requested. Execute the PendingIntent to continue with playback.
                            PendingIntent pendingIntent = intent.getParcelableExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT" );
                            if ( pendingIntent != null )
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch ( PendingIntent.CanceledException e )
                                {
                                    // Ignore the error.
                                }
                            }
                        }

                        // Decrement the download count only for the current file or pending downloads.
                        boolean updateCounter = ( isCurrentFile || isPending( fromUri ) );

                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded( fromUri, toPath );

                        if ( updateCounter )
                        {
                            activeDownloads--;
                            // Clamped at zero because duplicate completions can decrement
                            // more often than the counter was incremented.
                            // The last finished download also triggers a save and drops the
                            // foreground state.
                            if ( activeDownloads <= 0 )
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }

                    // Even when the current map accepted the item, the owning file's copy on disk
                    // still has to be updated through the updater service.
                    if ( !isCurrentFile )
                    {
                        // The download belongs to another cache file. Launch the updater service.
                        String toPath = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH" );
                        startUpdater( filename, fromUri, toPath, intent );
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cache.hasItem( fromUri ) ) )
                {
                    long progressBytes = intent.getLongExtra( "cloud.eltalio.kanikaracakuranmp3.extra.PROGRESS_BYTES", 0 );
                    long totalBytes = intent.getLongExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TOTAL_BYTES", 0 );
                    String toPath = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH" );

                    String fileName = toPath != null ? getFileName( toPath ) : "";
                    Notification notification = getNotificationBuilder().setContentText( fileName )
                            .setProgress( (int) totalBytes, (int) progressBytes, false ).build();
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cache.hasItem( fromUri ) ) )
                {
                    cache.setStatus( fromUri, CacheItem.CacheState.CANCELLED );

                    // Unlike DOWNLOADED, the pending set is only touched when the counter is
                    // decremented.
                    boolean updateCounter = ( isCurrentFile || isPending( fromUri ) );

                    if ( updateCounter )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" );
                if ( fromUri != null && fromUri.length() > 0 && ( isCurrentFile || cache.hasItem( fromUri ) ) )
                {
                    cache.setStatus( fromUri, CacheItem.CacheState.ERROR );

                    String errorMessage = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE" );
                    // A specific message from the downloader is forwarded as-is, with the key.
                    // Otherwise a generic error with an empty FILE is sent.
                    if ( errorMessage != null && errorMessage.length() > 0 )
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR" );
                        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        errorIntent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE", errorMessage );
                        errorIntent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILE", fromUri );
                        errorIntent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
                        localBroadcastManager.sendBroadcast( errorIntent );
                    }
                    else
                        broadcastError();

                    boolean updateCounter = ( isCurrentFile || isPending( fromUri ) );

                    if ( updateCounter )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
        }
    }

    // Receives broadcasts from the cache update process.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.KEY" );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    String toPath = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.PATH" );

                    if ( intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false ) )
                    {
                        // Autoplay requested. Execute the PendingIntent to continue with playback.
                        PendingIntent pendingIntent = intent.getParcelableExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT" );
                        if ( pendingIntent != null )
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch ( PendingIntent.CanceledException e )
                            {
                                // Ignore the error.
                            }
                        }
                    }

                    // Only downloads this service counted are decremented. Updates started for
                    // other cache files are merely reported.
                    if ( isPending( fromUri ) )
                    {
                        if ( pendingDownloads != null )
                        {
                            pendingDownloads.remove( fromUri );
                            if ( pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }

                        broadcastDownloaded( fromUri, toPath );

                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground( true );
                        }
                    }
                    else
                    {
                        // This is a background update. Do not update the counter.
                        broadcastDownloaded( fromUri, toPath );
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.KEY" );
                // Cancellations and errors of background updates change no state here unless the
                // key was pending.
                if ( fromUri != null && fromUri.length() > 0 && isPending( fromUri ) )
                {
                    if ( pendingDownloads != null )
                    {
                        pendingDownloads.remove( fromUri );
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if ( activeDownloads <= 0 )
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.KEY" );
                if ( fromUri != null && fromUri.length() > 0 && isPending( fromUri ) )
                {
                    if ( pendingDownloads != null )
                    {
                        pendingDownloads.remove( fromUri );
                        if ( pendingDownloads.isEmpty() )
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if ( activeDownloads <= 0 )
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    // Receives broadcasts from the cache loader process.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                if ( filename != null && filename.length() > 0 )
                {
                    // MERGE_AND_DELETE loads come from mergeCacheFile. The loaded map absorbs the
                    // current cache, becomes the current cache under currentFile, and its own file
                    // is deleted.
                    if ( intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.MERGE_AND_DELETE", false ) )
                    {
                        // If the cache map exists in our map registry, merge the current cache into
                        // it and delete the background file. No map means the file has already been
                        // merged, so ignore the call.
                        boolean cacheMerged = false;
                        // Merging a file into itself is skipped. A missing registry entry means
                        // the loader produced no map or it was already merged, so nothing happens.
                        if ( filename != null && filename.length() > 0 && !filename.equals( currentFile ) )
                        {
                            // Find the cache map of the file specified in the filename parameter.
                            AudioCacheMap cacheMap = findCacheMap( filename );
                            if ( cacheMap != null )
                            {
                                cacheMap.deletionListener = deleteListener;
                                cacheMap.statusListener = statusBroadcaster;

                                // Dump the current cache to the new cache. Move the new to the
                                // current.
                                if ( cacheMap != cache && cache != null )
                                    cacheMap.merge( cache );

                                // The loaded map becomes the active one. From here on it is
                                // saved under currentFile rather than under filename.
                                cache = cacheMap;

                                // Make sure our current map is registered too.
                                registerCache( currentFile, cache );

                                // Delete the merged files.
                                File backgroundFile = getFileStreamPath( filename );
                                String backgroundPath = backgroundFile.getAbsolutePath();
                                if ( backgroundFile.exists() )
                                {
                                    // Note the empty delete callback. The cache will not be notified of
                                    // this deletion, neither will the user. There is no reason for that,
                                    // since the items already exist in the current cache.
                                    new FileDeleteTask( new MergeDeleteCallback( AudioCacheService.this, backgroundPath ) )
                                            .execute( backgroundPath );
                                }

                                // Mark the background file as deleted to prevent an unnecessary
                                // load attempt in the future.
                                markNotFound( AudioCacheService.this, filename );

                                // Make sure the new cache is removed from the registry.
                                if ( filename != null && filename.length() > 0 && cacheMaps != null )
                                    cacheMaps.remove( filename );

                                // Mark the merge as processed.
                                cacheMerged = true;
                            }
                        }

                        if ( cacheMerged )
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded( filename );
                        }
                    }
                    else if ( filename.equals( currentFile ) )
                    {
                        // A cache was loaded. Register it to the cache maps registry, so it
                        // gets saved when the program moves to another episode.
                        switchCache( filename, true );

                        if ( filename.equals( queuedFile ) )
                            queuedFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded( filename );

                        loadingFile = "";
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                if ( filename != null && filename.equals( loadingFile ) )
                {
                    broadcastCancelled( filename );
                    loadingFile = "";
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                // A merge source that is missing is recorded as gone, so it is never requested
                // again.
                if ( intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.MERGE_AND_DELETE", false ) )
                {
                    // The background file was already merged to the cache. Mark
                    // it as deleted to prevent loading it every time we switch
                    // to it.
                    markNotFound( AudioCacheService.this, filename );
                    return;
                }

                // The requested cache file was not found. No need to process
                // updates to it. Just broadcast an error message.
                if ( filename != null && filename.equals( loadingFile ) )
                {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                // A failed merge load leaves no notfound flag, so the next mergeCacheFile call
                // retries it.
                if ( intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.MERGE_AND_DELETE", false ) )
                {
                    // Do not broadcast the error in case of merging and deletion
                    // failure. It only means we will have to try again on next load.
                    return;
                }

                // The cache could not be loaded. Broadcast an error message.
                if ( filename != null && filename.equals( loadingFile ) )
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    // Receives broadcasts from the cache saver process.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.SAVED".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFile ) )
                {
                    // The cache was really saved, mark the time the save started as the last save
                    // time, so changes made while the saver was writing stay unsaved.
                    lastSaveTime = saveStartTime;

                    // Pass the broadcast to all subscribers.
                    broadcastSaved( filename );

                    savingFile = "";

                    // If there is a queued cache loading action, start it.
                    if ( queuedFile != null && queuedFile.length() > 0 )
                    {
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFile ) )
                {
                    // The save was cancelled. Pass the broadcast to all subscribers.
                    broadcastCancelled( filename );

                    savingFile = "";

                    // If there is a queued cache loading action, start it.
                    if ( queuedFile != null && queuedFile.length() > 0 )
                    {
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }

                return;
            }

            if ( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFile ) )
                {
                    // Do not try again on errors, it could cause a loop.
                    broadcastError();

                    savingFile = "";

                    // If there is a queued cache loading action, start it.
                    if ( queuedFile != null && queuedFile.length() > 0 )
                    {
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Start the service in the foreground and increment the active download count.
    private void showForegroundNotification( Notification notification )
    {
        // Every call is for a download that was started, whose end decrements the counter.
        activeDownloads++;

        startForeground( R.id.audio_download_notification, notification );
    }

    // Save the cache asynchronously, if the cache is dirty.
    static void requestSave( Context context, AudioCacheService service )
    {
        if ( service != null )
        {
            service.saveIfChanged();
        }
        else
        {
            // Service not there. Contact it in background if needed.
            Intent intent = new Intent( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ONLY_IF_CHANGED", true );
            context.startService( intent );
        }
    }

    // Hands a download that belongs to another cache file over to the updater service.
    private void startUpdater( String filename, String key, String path, Intent source )
    {
        if ( filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty() )
            return;

        Intent intent = new Intent( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
        if ( source != null )
            intent.putExtras( source.getExtras() );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME", filename );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.KEY", key );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.PATH", path );
        ContextCompat.startForegroundService( this, intent );
    }

    // Registers a cache in the internal registry, using its filename as the key. If a cache map
    // was previously registered, the new one replaces it. If a file name is provided, but no map,
    // the key will be removed from the registry. If the key is null, nothing happens.
    public static void registerCache( String key, AudioCacheMap map )
    {
        if ( key == null || key.length() <= 0 )
            return;

        if ( cacheMaps == null )
            cacheMaps = new ConcurrentHashMap<>();

        if ( cacheMaps != null )
        {
            if ( map != null )
                cacheMaps.put( key, map );
            else
                cacheMaps.remove( key );
        }
    }

    // Mark a cache file as not found in the cache loader service.
    private static void markNotFound( Context context, String filename )
    {
        if ( filename == null || filename.length() <= 0 )
            return;

        SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if ( prefsEdit != null )
            {
                prefsEdit.putBoolean( "notfound_" + filename, true );

                prefsEdit.apply();
            }
        }
    }

    // Starts the saver service for the given cache map, unless the file is already being saved.
    private void startSaver( String filename, AudioCacheMap cacheMap )
    {
        // Return if the parameters were not set
        if ( filename == null || filename.length() <= 0 || cacheMap == null )
            return;

        // Return if same file as previous, to avoid saving the same file twice
        if ( filename.equals( savingFile ) )
            return;

        Intent intent = new Intent( this, AudioCacheSaver.class );

        // Save the cache map to a static cache map collection which can be accessed from the
        // AudioCacheSaver class.
        registerCache( filename, cacheMap );

        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );

        // Set the filename of the current cache file that is being saved.
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService( this, intent );
    }

    // Switches to a new cache map and taking care of updating the status of old cache.
    private void switchCache( String filename, boolean mergeTemp )
    {
        AudioCacheMap newCache = findCacheMap( filename );
        if ( newCache == null )
        {
            cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
            cache.statusListener = statusBroadcaster;

            // Register the cache to collection
            registerCache( filename, cache );

            // Load the progress from file
            loadCache( filename );
        }
        else
        {
            newCache.deletionListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            // Merge temporary downloads if enabled.
            if ( mergeTemp && cache != null && newCache != cache )
                newCache.merge( cache );

            cache = newCache;
        }

        // Set in both branches, so currentFile changes before an asynchronous load completes.
        currentFile = filename;
    }

    // Tries to find a cache map for the given file name in the registered cache maps.
    public static AudioCacheMap findCacheMap( String filename )
    {
        if ( filename != null && filename.length() > 0 && cacheMaps != null )
            return cacheMaps.get( filename );

        return null;
    }

    /**
     * Saves the current map under currentFile only when it changed since the last confirmed save.
     * The save does nothing if currentFile is empty.
     */
    private void saveIfChanged()
    {
        if ( hasUnsavedChanges() )
        {
            startSaver( currentFile, cache );
        }
    }

    // Returns the part of the path after the last slash or, if there is none, after the last backslash.
    private static String getFileName( String path )
    {
        if ( path == null )
            return "";

        int index = path.lastIndexOf( '/' );
        if ( index < 0 )
            index = path.lastIndexOf( '\\' );
        if ( index >= 0 )
            path = path.substring( index + 1 );

        return path;
    }

    static int getDefaultCacheSize()
    {
        return 1024;
    }

    final void broadcastLoaded( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastCancelled( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The empty FILE extra lets receivers tell a generic error apart from one naming a file.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastErrorMessage( String key, String errorMessage )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE", errorMessage );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILE", key );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastDownloading( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastAlreadyInCache( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted( String fromUri, String toPath )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH", toPath );
        localBroadcastManager.sendBroadcast( intent );
    }

    void broadcastStatusChange( String key, CacheItem.CacheState status )
    {
        Intent intent = new Intent();
        intent.setAction( "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.STATUS", status.name() );
        intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILE", key );

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Both times come from System.currentTimeMillis, so a change made in the same millisecond as a
     * save counts as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return ( lastChangeTime > lastSaveTime );
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if ( notificationBuilder == null )
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString( R.string.status_downloading ) ).setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download ).setTicker( "" ).setOnlyAlertOnce( true )
                    .setOngoing( true ).setShowWhen( false );
        }

        return notificationBuilder;
    }

    private void saveCache( String filename )
    {
        startSaver( filename, cache );
    }

    /**
     * Adding an existing key again has no effect, because a set ignores duplicates.
     */
    private void markPending( String key )
    {
        if ( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add( key );
    }

    final boolean isPending( String key )
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains( key );
    }

    @Override
    public final int getProgress( String key )
    {
        return cache != null ? cache.getProgress( key ) : -1;
    }

    public final void setProgress( String key, int progress )
    {
        if ( cache != null )
            cache.setProgress( key, progress );
    }

    public final void setProgressAndStatus( String key, int progress, CacheItem.CacheState status )
    {
        if ( cache != null )
            cache.setProgressAndStatus( key, progress, status );
    }

    public final void setStatus( String key, CacheItem.CacheState status )
    {
        if ( cache != null )
            cache.setStatus( key, status );
    }

    public final boolean startDownload( String url, boolean autoplay )
    {
        return startDownloadWithIntent( url, false, autoplay, null );
    }

    public final boolean startDownloadWithIntent( String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
    {
        // Already downloading this? Do not make any changes, it will set to ready later.
        if ( isPending( url ) )
            return true;

        if ( cache != null && url != null && url.length() > 0 )
        {
            // First have a look if the cache file might already exist.
            if ( !overwrite && cache.isCached( url ) )
            {
                String toPath = cache.getFilePath( url );
                File cacheFile = new File( toPath );
                if ( cacheFile.exists() )
                {
                    // Mark as completed already.
                    cache.setStatus( url, CacheItem.CacheState.READY );

                    broadcastAlreadyInCache( url, toPath );

                    return true;
                }
            }

            // Then make sure there is actually a storage device available.
            if ( StorageUtils.isStorageAvailable() )
            {
                // Mark as download queued and launch the download operation.
                cache.setStatus( url, CacheItem.CacheState.QUEUED );
                new File( cache.getDirectory() ).mkdirs();

                String fileName = cache.getLocalFileName( url );
                cache.setFileName( url, fileName );

                Intent intent = new Intent( this, FileDownloader.class );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", url );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH", cache.getFilePath( url ) );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ACCEPT_HEADER", "audio/*" );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", autoplay );
                // The download is tagged with the current cache file, so its completion can be
                // routed to the updater if the current file has changed by then.
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME", currentFile );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TIMESTAMP", System.currentTimeMillis() );
                if ( autoplayIntent != null )
                    intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT", autoplayIntent );
                // Always false here. The overwrite argument only decides whether the existing-file
                // check above is skipped.
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.OVERWRITE", false );

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add( "text/html" );
                intent.putStringArrayListExtra( "cloud.eltalio.kanikaracakuranmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptables );

                // Ensure to prevent Android from killing the service while the downloading is active.
                // The notification will be turned off when all pending downloads are done.
                showForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );

                startService( intent );

                // Marked pending only after the service start, so this request's own DOWNLOADING
                // broadcast finds it pending.
                markPending( url );

                return true;
            }
        }

        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus( String key )
    {
        if ( cache != null )
            return cache.getStatus( key );

        return CacheItem.CacheState.NONE;
    }

    public final void cancelDownload( String fromUri )
    {
        if ( cache != null )
        {
            if ( fromUri == null || fromUri.length() <= 0 )
                return;

            CacheItem.CacheState status = cache.getStatus( fromUri );
            // Only queued or running downloads are cancelled. Other states are left alone.
            if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING )
            {
                Intent intent = new Intent( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", fromUri );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME", currentFile );
                startService( intent );
            }
        }
    }

    public final boolean deleteCache( final String key )
    {
        if ( cache != null && key != null && key.length() > 0 )
        {
            // Returns true once the item is known cached and storage is available, even if the
            // file was already gone or deletion later fails asynchronously.
            if ( StorageUtils.isStorageAvailable() && cache.isCached( key ) )
            {
                final String path = cache.getFilePath( key );
                if ( path != null && path.length() > 0 )
                {
                    File cacheFile = new File( path );
                    if ( cacheFile.exists() )
                    {
                        FileDeleteTask fileTask = new FileDeleteTask( new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted( boolean deleted )
                            {
                                if ( deleted )
                                {
                                    cache.setCached( key, false );
                                    cache.setStatus( key, CacheItem.CacheState.READY );
                                    broadcastDeleted( key, path );
                                }
                                else
                                {
                                    broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
                                }
                            }
                        } );
                        fileTask.execute( path );
                    }
                    else
                    {
                        cache.setCached( key, false );
                        cache.setStatus( key, CacheItem.CacheState.READY );
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final CacheItem getCacheItem( String url )
    {
        if ( cache != null )
            return cache.getItem( url );
        else
            return CacheItem.empty();
    }

    public final boolean hasItem( String key )
    {
        if ( cache != null )
            return cache.hasItem( key );

        return false;
    }

    public final boolean isReady( String key )
    {
        if ( cache != null )
            return cache.isCached( key );

        return false;
    }

    public final String getFilePath( String key )
    {
        if ( cache != null )
            return cache.getFilePath( key );

        return "";
    }

    public final String getCacheName( String key )
    {
        if ( cache != null )
            return cache.getCacheName( key );

        return "";
    }

    public final String getCacheDirectory()
    {
        if ( cache != null )
            return cache.getDirectory();

        return "";
    }

    public final void setAvailable( String key, boolean available )
    {
        if ( cache != null )
            cache.setCached( key, available );
    }

    public final void mergeCacheFile( String filename )
    {
        // A null filename throws here. Only an empty one is ignored.
        if ( filename.length() <= 0 )
            return;

        // Do not call if the filename is not found (previously deleted due to being merged to the
        // cache already).
        boolean fileNotFound = false;
        if ( filename.length() > 0 )
        {
            SharedPreferences prefs = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( prefs != null )
                fileNotFound = prefs.getBoolean( "notfound_" + filename, false );
        }

        // The load is asynchronous. The merge itself happens when AudioCacheLoaderReceiver gets
        // LOADED with MERGE_AND_DELETE.
        if ( !fileNotFound && !filename.equals( currentFile ) )
        {
            // Load the file. Once loaded, it is merged into the current cache and deleted.
            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );
            intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.MERGE_AND_DELETE", true );
            startService( intent );
        }
    }

    public final void setCurrentCache( String filename )
    {
        // Do nothing if the filename is empty.
        if ( filename.length() <= 0 )
            return;

        if ( cache != null )
        {
            // Already loaded? Do nothing.
            if ( filename.equals( currentFile ) )
                return;

            // No current file yet: switch and merge the temporary downloads.
            if ( currentFile == null || currentFile.length() <= 0 )
            {
                switchCache( filename, true );
                return;
            }

            // Save the current map to the cache maps registry and save the current cache to
            // the file. Overwrite the file already even if it exists.
            AudioCacheService.registerCache( currentFile, cache );
            saveCache( currentFile );
        }

        // Switch to the new cache map and take care of updating the status of old cache.
        switchCache( filename, false );
    }

    final void loadCache( String filename )
    {
        if ( filename != null && filename.length() > 0 )
        {
            // Return if same file as previous, to avoid loading the same file twice
            if ( filename.equals( loadingFile ) )
                return;

            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME", filename );

            // Set the filename of the current cache file that is being loaded.
            loadingFile = filename;

            startService( intent );

            // Mark queue cleared
            if ( filename.equals( queuedFile ) )
                queuedFile = "";
        }
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder<>( this );
    }


        @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning true asks the system to call onRebind for later clients.
        return true;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Downloads go to the app's folder on external storage, which the maps learn here.
        AudioCacheMap.setDirectory( getExternalFilesDir( null ) );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Foreground notifications require a channel on Android 8 and later. The id must match
            // the one in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // The field initializer already creates a map, so this only covers a null or EMPTY value.
        // The listener is set because the initializer does not set it.
        if ( cache == null || cache == AudioCacheMap.EMPTY )
            cache = new AudioCacheMap( getDefaultCacheSize(), deleteListener );
        cache.statusListener = statusBroadcaster;

        if ( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver( downloaderReceiver, filter );
        }

        if ( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver( saverReceiver, filter );
            savingFile = "";
        }

        if ( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver( loaderReceiver, filter );
            loadingFile = "";
        }

        if ( updaterReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "cloud.eltalio.kanikaracakuranmp3.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver( updaterReceiver, filter );
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Assumes a non-null intent with an action. START_NOT_STICKY means the system does not
        // redeliver a null intent, but a start without an action throws.
        String action = intent.getAction();

        // Save the current cache
        if ( action.equals( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.SAVE_CACHE" ) )
        {
            String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );

            // If no filename is set, use the current file for saving.
            if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;

            // Without ONLY_IF_CHANGED the save is unconditional. An empty filename with no current
            // file makes startSaver do nothing.
            if ( !intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.ONLY_IF_CHANGED", false ) || hasUnsavedChanges() )
                saveCache( filename );
        }
        else
        // Load a cache
        if ( action.equals( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.LOAD_CACHE" ) )
        {
            String filename = intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME" );

            // If no filename is set, use the current file for loading
            if ( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;

            loadCache( filename );
        }
        else
        if ( action.equals( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.SET_ITEM" ) )
        {
            // Not handled.
        }
        else
        // Start the item download
        if ( action.equals( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD" ) )
        {
            startDownloadWithIntent( intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" ),
                    intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT" ) );
        }
        else
        // Delete a cache item
        if ( action.equals( "cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DELETE" ) )
        {
            deleteCache( intent.getStringExtra( "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI" ) );
        }

        // Do not recreate if killed
        return START_NOT_STICKY;
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        if ( downloaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if ( saverReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }

        if ( loaderReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }

        if ( updaterReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so this save's completion is never seen
        // by this instance.
        saveIfChanged();

        if ( cache != null )
        {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        // The static registry keeps the maps, so a new instance can find them by file name.
        cache = null;

        super.onDestroy();
    }
}
