package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that index file in
 * getFileStreamPath, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it stays in the foreground while it has work.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "cloud.eltalio.kanikaracakuranmp3.extra.FILENAME";

    static final String BROADCAST_SAVED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.eltalio.kanikaracakuranmp3.AudioCacheSaver.broadcast.ERROR";

    // The channel AudioCacheService creates in onCreate and posts its download notification on.
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    // The notification a cache file service shows while in the foreground, on the cache's channel.
    static Notification createNotification( Service service, int titleId )
    {
        // On Android 8 and later the channel must already exist. setOnlyAlertOnce keeps repeated
        // starts from alerting again.
        return new NotificationCompat.Builder( service, NOTIFICATION_CHANNEL )
                .setContentTitle( service.getString( titleId ) ).setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download_done ).setOnlyAlertOnce( true )
                .setOngoing( true ).setShowWhen( false ).build();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // A service started with startForegroundService must go to the foreground promptly.
        startForeground( R.id.audio_cache_saver_notification, createNotification( this, R.string.saving_audio_cache ) );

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
        save( intent != null ? intent.getStringExtra( EXTRA_FILENAME ) : null );
    }

    private void save( String filename )
    {
        // No map registered under the name gives ERROR; the saver never reads or creates one.
        AudioCacheMap map = AudioCacheService.findCacheMap( filename );
        if ( map == null )
        {
            broadcast( BROADCAST_ERROR, filename );
            return;
        }

        // Checked before the write, so a stopped service leaves the file as it was.
        if ( destroyed )
        {
            broadcast( BROADCAST_CANCELLED, filename );
            return;
        }

        try
        {
            map.write( getFileStreamPath( filename ) );
        }
        catch ( IOException | IllegalArgumentException e )
        {
            // IllegalArgumentException comes from getFileStreamPath on a name with a path
            // separator.
            broadcast( BROADCAST_ERROR, filename );
            return;
        }

        broadcast( BROADCAST_SAVED, filename );
    }

    private void broadcast( String action, String filename )
    {
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Receivers match only if their filter lists CATEGORY_DEFAULT, as with the loader's
        // broadcasts.
        intent.putExtra( EXTRA_FILENAME, filename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }
}
