/*
 * Runs queued download requests one at a time on the IntentService worker thread, writing each
 * response body into a sibling ".part" file and renaming it onto the target only once the byte
 * count checks out, so a file at the target path is taken as complete. onStartCommand runs on the
 * main thread before a request is queued: it stamps every request with an increasing sequence
 * number, and for CANCEL it records a CancelMark for the uri and disconnects the running
 * connection if it serves that uri. The worker consults those marks through isCancelled before
 * connecting, after opening the connection, before each read and after the copy, so a CANCEL stops
 * only requests numbered below it. Every outcome goes out as a local broadcast echoing the
 * request's extras, so receivers can match it to what they asked for.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".part") on the worker thread, broadcasting
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR with the request's extras echoed.
 * CANCEL (extra FROM_URI) stops that uri's running download and its requests queued before it.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.action.CANCEL";

    static final String EXTRA_FROM_URI = "cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "cloud.eltalio.kanikaracakuranmp3.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "cloud.eltalio.kanikaracakuranmp3.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.eltalio.kanikaracakuranmp3.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "cloud.eltalio.kanikaracakuranmp3.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.eltalio.kanikaracakuranmp3.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PROGRESS_BYTES = "cloud.eltalio.kanikaracakuranmp3.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "cloud.eltalio.kanikaracakuranmp3.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE";
    // Order in which onStartCommand received the request; set here, read by the worker.
    private static final String EXTRA_SEQUENCE = "cloud.eltalio.kanikaracakuranmp3.extra.DOWNLOAD_SEQUENCE";

    static final String BROADCAST_DOWNLOADING = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.ERROR";

    /**
     * Used for both the connect and the read timeout, so a read that waits more than 15 seconds
     * throws and ends in ERROR unless a CANCEL came first.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // PROGRESS is sent after this many bytes or this much time, whichever comes first.
    private static final long PROGRESS_BYTES_STEP = 64 * 1024;
    private static final long PROGRESS_MILLIS_STEP = 250;

    /**
     * A CANCEL request: it stops every request for its uri received before it. used tells whether
     * it stopped any, so an unused one is answered when the worker reaches it.
     */
    private static final class CancelMark
    {
        /**
         * Only requests with a smaller number, received before this CANCEL, are stopped by it.
         */
        final long sequence;
        volatile boolean used;

        CancelMark( long sequence )
        {
            this.sequence = sequence;
        }
    }

    /**
     * Incremented before use, so the first request gets 1; a request without the extra reads 0 and
     * counts as older than any CANCEL.
     */
    private final AtomicLong sequence = new AtomicLong();
    // The latest CANCEL per uri.
    private final ConcurrentHashMap<String, CancelMark> cancelMarks = new ConcurrentHashMap<>();

    // The download running on the worker thread, so CANCEL and onDestroy can cut its connection.
    private volatile String activeUri;
    private volatile HttpURLConnection activeConnection;
    /**
     * Once set, isCancelled reports every request as cancelled, so the worker stops the current
     * download and skips queued ones.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            long number = sequence.incrementAndGet();
            intent.putExtra( EXTRA_SEQUENCE, number );

            if ( ACTION_CANCEL.equals( intent.getAction() ) )
            {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                if ( fromUri != null && fromUri.length() > 0 )
                {
                    // Replaces any earlier mark for this uri, since the newer number covers every
                    // request the older one did. Example: download #3 and CANCEL #5 give 5 > 3, so
                    // #3 stops, while a download #6 sent afterwards still runs.
                    cancelMarks.put( fromUri, new CancelMark( number ) );

                    // Closing the connection breaks a read that is waiting for data.
                    HttpURLConnection connection = activeConnection;
                    // Only a running download of this uri is cut; queued requests for it are
                    // stopped when the worker reaches them.
                    if ( connection != null && fromUri.equals( activeUri ) )
                        connection.disconnect();
                }
            }
        }

        // CANCEL is queued too, so it is answered in turn and the service stops once idle.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // Set before disconnecting, so the failed read this causes is reported as CANCELLED rather
        // than ERROR.
        destroyed = true;

        HttpURLConnection connection = activeConnection;
        if ( connection != null )
            connection.disconnect();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent == null )
            return;

        if ( ACTION_CANCEL.equals( intent.getAction() ) )
            answerCancel( intent );
        else
            download( intent );
    }

    // Sends CANCELLED for a CANCEL that stopped nothing, and forgets the CANCEL.
    private void answerCancel( Intent request )
    {
        String fromUri = request.getStringExtra( EXTRA_FROM_URI );
        if ( fromUri == null )
            return;

        CancelMark mark = cancelMarks.get( fromUri );
        // A newer CANCEL for the uri replaced this mark; that mark is left for its own CANCEL to
        // answer.
        if ( mark == null || mark.sequence != request.getLongExtra( EXTRA_SEQUENCE, 0 ) )
            return;

        // The two-argument remove drops the mark only if it is still this one, keeping a newer
        // mark put meanwhile on the main thread.
        cancelMarks.remove( fromUri, mark );
        // When a download already reported CANCELLED because of this mark, no second CANCELLED is
        // sent.
        if ( !mark.used )
            broadcast( BROADCAST_CANCELLED, request );
    }

    // True when the request was cancelled by a CANCEL received after it, or the service is going.
    private boolean isCancelled( String fromUri, long requestSequence )
    {
        if ( destroyed )
            return true;

        CancelMark mark = cancelMarks.get( fromUri );
        // Strictly greater, so a request received after the CANCEL, with a larger number, is not
        // stopped.
        if ( mark != null && mark.sequence > requestSequence )
        {
            mark.used = true;
            return true;
        }

        return false;
    }

    private void download( Intent request )
    {
        String fromUri = request.getStringExtra( EXTRA_FROM_URI );
        String toPath = request.getStringExtra( EXTRA_TO_PATH );
        long requestSequence = request.getLongExtra( EXTRA_SEQUENCE, 0 );

        if ( fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0 )
        {
            broadcastError( request, getString( R.string.error_invalid_download ) );
            return;
        }

        if ( isCancelled( fromUri, requestSequence ) )
        {
            broadcast( BROADCAST_CANCELLED, request );
            return;
        }

        File target = new File( toPath );
        if ( !request.getBooleanExtra( EXTRA_OVERWRITE, false ) && target.isFile() )
        {
            // Only complete downloads are renamed to the target, so an existing one is usable.
            broadcast( BROADCAST_DOWNLOADED, request );
            return;
        }

        broadcast( BROADCAST_DOWNLOADING, request );

        // getAbsoluteFile lets a relative path still yield a parent folder to create.
        File folder = target.getAbsoluteFile().getParentFile();
        if ( folder != null && !folder.isDirectory() && !folder.mkdirs() )
        {
            broadcastError( request, getString( R.string.error_cannot_write_file, folder.getPath() ) );
            return;
        }

        File part = new File( toPath + ".part" );
        HttpURLConnection connection = null;
        activeUri = fromUri;
        try
        {
            connection = connect( request, fromUri, requestSequence );
            if ( connection == null )
            {
                // Cancelled while connecting.
                broadcast( BROADCAST_CANCELLED, request );
                return;
            }

            int code = connection.getResponseCode();
            // Redirects are followed, so this is the final response's status; any non-2xx, e.g.
            // 404, ends in ERROR with the code and reason.
            if ( code < 200 || code >= 300 )
            {
                String reason = connection.getResponseMessage();
                broadcastError( request, getString( R.string.error_http_status, code, reason != null ? reason : "" ) );
                return;
            }

            String contentType = connection.getContentType();
            if ( isUnacceptable( contentType, request.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES ) ) )
            {
                broadcastError( request, getString( R.string.error_unacceptable_content_type, contentType ) );
                return;
            }

            // -1 when the server sends no length; then any byte count is accepted below.
            long total = connection.getContentLengthLong();
            long received = copy( connection, part, request, fromUri, requestSequence, total );

            // copy leaves its loop on a cancel without throwing, so this check discards the
            // partial file for that case.
            if ( isCancelled( fromUri, requestSequence ) )
            {
                part.delete();
                broadcast( BROADCAST_CANCELLED, request );
                return;
            }

            // Example: total 5000000 but only 4200000 bytes read, so the part is deleted and ERROR
            // sent instead of renaming a short file.
            if ( total >= 0 && received != total )
            {
                part.delete();
                broadcastError( request, getString( R.string.error_download_incomplete, received, total ) );
                return;
            }

            // If the first rename fails, the old target is deleted and the rename tried once more;
            // ERROR only when that fails too.
            if ( !part.renameTo( target ) && !( target.delete() && part.renameTo( target ) ) )
            {
                part.delete();
                broadcastError( request, getString( R.string.error_cannot_write_file, toPath ) );
                return;
            }

            broadcast( BROADCAST_DOWNLOADED, request );
        }
        catch ( IOException | RuntimeException e )
        {
            // A CANCEL closes the connection, which shows up here as a failed read.
            part.delete();
            // Checked first so a disconnect from CANCEL or onDestroy reports CANCELLED, not a read
            // error.
            if ( isCancelled( fromUri, requestSequence ) )
            {
                broadcast( BROADCAST_CANCELLED, request );
            }
            else
            {
                String message = e.getLocalizedMessage();
                // Falls back to the exception's class name, e.g. SocketTimeoutException, when it
                // has no message.
                broadcastError( request, message != null && message.length() > 0 ? message : e.getClass().getSimpleName() );
            }
        }
        finally
        {
            // Cleared so a later CANCEL or onDestroy does not touch a finished download;
            // disconnect runs on every return path.
            activeConnection = null;
            activeUri = null;
            if ( connection != null )
                connection.disconnect();
        }
    }

    // Opens a GET connection to the uri; returns null when the request is cancelled meanwhile.
    private HttpURLConnection connect( Intent request, String fromUri, long requestSequence ) throws IOException
    {
        String acceptHeader = request.getStringExtra( EXTRA_ACCEPT_HEADER );
        URLConnection urlConnection = new URL( fromUri ).openConnection();
        // https connections pass as HttpURLConnection subclasses; other schemes throw, and the
        // catch in download reports ERROR.
        if ( !( urlConnection instanceof HttpURLConnection ) )
            throw new IOException( getString( R.string.error_invalid_download ) );

        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setRequestMethod( "GET" );
        connection.setInstanceFollowRedirects( true );
        connection.setConnectTimeout( TIMEOUT_MILLIS );
        connection.setReadTimeout( TIMEOUT_MILLIS );
        if ( acceptHeader != null && acceptHeader.length() > 0 )
            connection.setRequestProperty( "Accept", acceptHeader );

        // Published before the cancel check: a CANCEL arriving after this can disconnect it, and
        // one arriving before is caught by the check.
        activeConnection = connection;
        if ( isCancelled( fromUri, requestSequence ) )
        {
            connection.disconnect();
            return null;
        }

        return connection;
    }

    // Copies the response body into the file, sending PROGRESS along the way; returns the bytes read.
    private long copy( HttpURLConnection connection, File part, Intent request, String fromUri, long requestSequence,
            long total ) throws IOException
    {
        long received = 0;
        long reportedBytes = 0;
        long reportedTime = SystemClock.elapsedRealtime();

        try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( part ) )
        {
            byte[] buffer = new byte[16 * 1024];
            int count;
            // The check before each read stops a cancelled download within one 16 KiB buffer even
            // when no disconnect broke the read.
            while ( !isCancelled( fromUri, requestSequence ) && ( count = in.read( buffer ) ) != -1 )
            {
                out.write( buffer, 0, count );
                received += count;

                long now = SystemClock.elapsedRealtime();
                // Example: with fast 16 KiB reads, PROGRESS goes out every fourth read (64 KiB);
                // on a slow link, on the first read after 250 ms.
                if ( received - reportedBytes >= PROGRESS_BYTES_STEP || now - reportedTime >= PROGRESS_MILLIS_STEP )
                {
                    broadcastProgress( request, received, total );
                    reportedBytes = received;
                    reportedTime = now;
                }
            }
        }

        // The loop's last report may lag by up to a step, so the final count is always sent unless
        // cancelled.
        if ( !isCancelled( fromUri, requestSequence ) )
            broadcastProgress( request, received, total );

        return received;
    }

    // True when the content type's media type (before any parameters) is one of the refused ones.
    private static boolean isUnacceptable( String contentType, ArrayList<String> unacceptable )
    {
        if ( contentType == null || unacceptable == null )
            return false;

        String mediaType = contentType;
        int semicolon = mediaType.indexOf( ';' );
        if ( semicolon >= 0 )
            mediaType = mediaType.substring( 0, semicolon );
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html", matching a refused entry
        // written " text/html ".
        mediaType = mediaType.trim().toLowerCase( Locale.ROOT );

        for ( String refused : unacceptable )
        {
            if ( refused == null )
                continue;

            if ( refused.trim().toLowerCase( Locale.ROOT ).equals( mediaType ) )
                return true;
        }

        return false;
    }

    private void broadcastProgress( Intent request, long received, long total )
    {
        Intent intent = createBroadcast( BROADCAST_PROGRESS, request );
        intent.putExtra( EXTRA_PROGRESS_BYTES, received );
        // 0 when the server did not say how long the file is.
        intent.putExtra( EXTRA_TOTAL_BYTES, Math.max( total, 0 ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    private void broadcastError( Intent request, String message )
    {
        Intent intent = createBroadcast( BROADCAST_ERROR, request );
        intent.putExtra( EXTRA_ERROR_MESSAGE, message );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    private void broadcast( String action, Intent request )
    {
        LocalBroadcastManager.getInstance( this ).sendBroadcast( createBroadcast( action, request ) );
    }

    private static Intent createBroadcast( String action, Intent request )
    {
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FROM_URI, request.getStringExtra( EXTRA_FROM_URI ) );
        intent.putExtra( EXTRA_TO_PATH, request.getStringExtra( EXTRA_TO_PATH ) );
        intent.putExtra( EXTRA_AUTOPLAY, request.getBooleanExtra( EXTRA_AUTOPLAY, false ) );
        // Only put when present; the other echoed extras are always put, as null or false when the
        // request lacked them.
        Parcelable autoplayIntent = request.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
        if ( autoplayIntent != null )
            intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
        intent.putExtra( EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra( EXTRA_AUDIO_CACHE_FILENAME ) );
        return intent;
    }
}
