package cloud.eltalio.kanikaracakuranmp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries, keyed by the item's uri. At most `maxEntries` entries are kept:
 * the map is in access order, and an insert past the bound evicts the least recently used entry,
 * deleting its cached file. Every method is synchronized, because the screens' background tasks read and
 * write the map too.
 */
public class AudioCacheMap
{
    public interface DeletionListener
    {
        void onFileDeleted( String key, String path, boolean deleted );
    }

    /**
     * A map that holds nothing: with a bound of zero every insert is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );

    // Folder name of the downloads under the app's external files directory.
    private static final String CACHE_FOLDER = "audio_cache";

    // A file name longer than this is shortened (see getLocalFileName).
    private static final int MAX_FILE_NAME = 120;

    /**
     * The app's external files directory. The map has no Context, so AudioCacheService sets it in
     * onCreate; null until then.
     */
    private static volatile File baseDirectory;

    /**
     * Both listeners are called while this map's lock is held. A listener that blocks holds up
     * every other caller.
     */
    public DeletionListener deletionListener;
    public CacheStatusListener statusListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;
    // Entries pushed out by the last insert, handled right after it.
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap( int maxEntries, DeletionListener deletionListener )
    {
        this.maxEntries = Math.max( maxEntries, 0 );
        this.deletionListener = deletionListener;
        // With accessOrder true, get() counts as a use and moves the entry to the end, so the
        // first entry is always the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>( 16, 0.75f, true )
        {
            @Override
            protected boolean removeEldestEntry( Map.Entry<String, CacheItem> eldest )
            {
                // Called by put after a new key is added. The entry is only recorded here;
                // afterInsert deletes its file once the put returns.
                if ( size() > maxEntries )
                {
                    evicted.add( eldest );
                    return true;
                }
                return false;
            }
        };
    }

    // Sets the app's external files directory (Context.getExternalFilesDir(null)).
    static void setDirectory( File dir )
    {
        // A null directory, as when external storage is unavailable, is ignored and the previous
        // one is kept.
        if ( dir != null )
            baseDirectory = dir;
    }

    public synchronized boolean hasItem( String key )
    {
        // containsKey does not count as a use, so this check leaves the eviction order alone,
        // unlike the getters below.
        return key != null && items.containsKey( key );
    }

    // A copy of the entry, or an empty item when the key is unknown; never null.
    public synchronized CacheItem getItem( String key )
    {
        CacheItem item = key != null ? items.get( key ) : null;
        // Returns a copy, so a caller changing it cannot alter the map except through the setters.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus( String key )
    {
        CacheItem item = key != null ? items.get( key ) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // Sets the state, creating the entry if needed; the status listener hears of real changes only.
    public synchronized void setStatus( String key, CacheItem.CacheState status )
    {
        if ( key == null || status == null )
            return;

        CacheItem item = obtain( key );
        CacheItem.CacheState previous = item.state;
        item.state = status;
        afterInsert();
        notifyStatus( key, previous, status );
    }

    // Sets the flag that says the file is completely downloaded.
    public synchronized void setCached( String key, boolean cached )
    {
        // Clearing the flag of an unknown key returns early instead of creating an entry just to
        // hold false.
        if ( key == null || ( !cached && !items.containsKey( key ) ) )
            return;

        obtain( key ).available = cached;
        afterInsert();
    }

    // True when the entry's file is downloaded: the flag is set and the entry has a file name.
    public synchronized boolean isCached( String key )
    {
        CacheItem item = key != null ? items.get( key ) : null;
        return item != null && item.available && item.fileName != null && item.fileName.length() > 0;
    }

    // The resume position in milliseconds, or -1 when the key is unknown.
    public synchronized int getProgress( String key )
    {
        CacheItem item = key != null ? items.get( key ) : null;
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress( String key, int progress )
    {
        if ( key == null )
            return;

        obtain( key ).progress = progress;
        afterInsert();
    }

    public synchronized void setProgressAndStatus( String key, int progress, CacheItem.CacheState status )
    {
        if ( key == null )
            return;

        CacheItem item = obtain( key );
        item.progress = progress;
        CacheItem.CacheState previous = item.state;
        if ( status != null )
            item.state = status;
        afterInsert();
        notifyStatus( key, previous, item.state );
    }

    public synchronized void setFileName( String key, String fileName )
    {
        if ( key == null )
            return;

        // Null is stored as "", which isCached and getCacheName treat as having no file name.
        obtain( key ).fileName = fileName != null ? fileName : "";
        afterInsert();
    }

    /**
     * Absolute path of the cached file: the entry's file name when it has one, else the name
     * getLocalFileName makes of the argument. An argument that is already such a file name gives
     * the same path, since getLocalFileName leaves it unchanged.
     */
    public synchronized String getFilePath( String key )
    {
        return getDirectory() + "/" + getCacheName( key );
    }

    // The entry's file name, or the one getLocalFileName makes of the key.
    public synchronized String getCacheName( String key )
    {
        CacheItem item = key != null ? items.get( key ) : null;
        if ( item != null && item.fileName != null && item.fileName.length() > 0 )
            return item.fileName;

        return getLocalFileName( key );
    }

    /**
     * A file name made of the uri: every character outside [A-Za-z0-9._-] becomes '_'. A result
     * longer than MAX_FILE_NAME is cut and tagged with the uri's hash, keeping a short extension.
     * Applying it to its own result changes nothing.
     */
    public String getLocalFileName( String uri )
    {
        if ( uri == null )
            return "";

        StringBuilder name = new StringBuilder( uri.length() );
        for ( int i = 0; i < uri.length(); i++ )
        {
            char c = uri.charAt( i );
            boolean allowed = ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || ( c >= '0' && c <= '9' )
                    || c == '.' || c == '_' || c == '-';
            name.append( allowed ? c : '_' );
        }

        if ( name.length() <= MAX_FILE_NAME )
            return name.toString();

        String extension = "";
        int dot = name.lastIndexOf( "." );
        // Kept as an extension only when the dot and what follows come to at most 8 characters.
        if ( dot >= 0 && name.length() - dot <= 8 )
            extension = name.substring( dot );

        // A 150-character name ending ".mp3" becomes its first 100 characters, "_", up to 8 hex
        // digits and ".mp3". Even with the longest extension the result is at most 117 characters,
        // under MAX_FILE_NAME, so a second pass leaves it unchanged.
        return name.substring( 0, 100 ) + "_" + Integer.toHexString( uri.hashCode() ) + extension;
    }

    // The downloads folder: <external files directory>/audio_cache.
    public String getDirectory()
    {
        // Before setDirectory has run, baseDirectory is null and the folder resolves against the
        // process's working directory.
        return new File( baseDirectory, CACHE_FOLDER ).getAbsolutePath();
    }

    /**
     * Copies all of other's entries into this map; where both have a key, other's entry wins.
     * The status listener hears of each state this changes.
     */
    public void merge( AudioCacheMap other )
    {
        if ( other == null || other == this )
            return;

        // Copy the other map under its own lock first, so the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();

        synchronized ( this )
        {
            for ( Map.Entry<String, CacheItem> entry : entries )
            {
                CacheItem previous = items.get( entry.getKey() );
                CacheItem.CacheState previousState = previous != null ? previous.state : CacheItem.CacheState.NONE;

                // The value is a snapshot copy, so the two maps never share a CacheItem. Putting
                // an existing key also moves it to the most recently used end.
                items.put( entry.getKey(), entry.getValue() );
                afterInsert();
                // previousState is NONE for a new key, so a merged entry in state NONE raises no
                // notification.
                notifyStatus( entry.getKey(), previousState, entry.getValue().state );
            }
        }
    }

    /**
     * The index as JSON: {"items":[{"key","fileName","available","state","progress"}]},
     * least recently used entry first, so fromJson rebuilds the same order.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        // The snapshot is taken under the lock; the JSON is built outside it.
        for ( Map.Entry<String, CacheItem> entry : snapshot() )
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put( "key", entry.getKey() );
            object.put( "fileName", item.fileName != null ? item.fileName : "" );
            object.put( "available", item.available );
            object.put( "state", item.state.name() );
            object.put( "progress", item.progress );
            array.put( object );
        }

        JSONObject json = new JSONObject();
        json.put( "items", array );
        return json;
    }

    // A map without listeners holding the entries of the JSON index.
    public static AudioCacheMap fromJson( JSONObject json, int maxEntries ) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap( maxEntries, null );
        JSONArray array = json.getJSONArray( "items" );

        // afterInsert expects the lock held. The map is not shared yet, so this never waits.
        synchronized ( map )
        {
            for ( int i = 0; i < array.length(); i++ )
            {
                JSONObject object = array.getJSONObject( i );
                String key = object.getString( "key" );
                if ( key.length() == 0 )
                    continue;

                CacheItem item = new CacheItem();
                item.fileName = object.optString( "fileName", "" );
                item.available = object.optBoolean( "available", false );
                // Unlike the other fields, state is required. A missing field throws JSONException
                // and an unknown name throws IllegalArgumentException, failing the whole read.
                item.state = CacheItem.CacheState.valueOf( object.getString( "state" ) );
                item.progress = object.optInt( "progress", 0 );

                map.items.put( key, item );
                map.afterInsert();
            }
        }

        return map;
    }

    // Reads an index file written by write.
    public static AudioCacheMap read( File file, int maxEntries ) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try ( InputStream in = new FileInputStream( file ) )
        {
            byte[] buffer = new byte[8192];
            int count;
            while ( ( count = in.read( buffer ) ) != -1 )
                bytes.write( buffer, 0, count );
        }

        // The whole file is read into memory and decoded as UTF-8, the encoding write uses.
        return fromJson( new JSONObject( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) ), maxEntries );
    }

    // Writes the index to the file.
    public void write( File file ) throws IOException
    {
        byte[] data;
        try
        {
            // Encoded before the file is opened. FileOutputStream truncates on open, so an
            // encoding failure leaves the old index intact.
            data = toJson().toString().getBytes( StandardCharsets.UTF_8 );
        }
        catch ( JSONException e )
        {
            throw new IOException( "Unable to encode the cache index", e );
        }

        try ( FileOutputStream out = new FileOutputStream( file ) )
        {
            out.write( data );
        }
    }

    // Copies of the entries, least recently used first.
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        List<Map.Entry<String, CacheItem>> copy = new ArrayList<>( items.size() );
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
            copy.add( new AbstractMap.SimpleImmutableEntry<>( entry.getKey(), entry.getValue().copy() ) );
        return copy;
    }

    // The entry for the key, created (and possibly evicting another) when missing. Caller holds the lock.
    private CacheItem obtain( String key )
    {
        // With a bound of zero the new entry is evicted by its own put, so the item returned is no
        // longer in the map.
        CacheItem item = items.get( key );
        if ( item == null )
        {
            item = new CacheItem();
            items.put( key, item );
        }
        return item;
    }

    /**
     * Deletes the files of the entries the last insert evicted, and reports each deletion. An
     * entry whose download never completed has no file to delete. Caller holds the lock.
     */
    private void afterInsert()
    {
        if ( evicted.isEmpty() )
            return;

        // Copied and cleared before the loop. A deletion listener that writes back into the map
        // can evict again, adding to evicted while it is being walked.
        List<Map.Entry<String, CacheItem>> gone = new ArrayList<>( evicted );
        evicted.clear();

        for ( Map.Entry<String, CacheItem> entry : gone )
        {
            CacheItem item = entry.getValue();
            if ( !item.available || item.fileName == null || item.fileName.length() == 0 )
                continue;

            File file = new File( getDirectory(), item.fileName );
            if ( !file.exists() )
                continue;

            boolean deleted = file.delete();
            if ( deletionListener != null )
                deletionListener.onFileDeleted( entry.getKey(), file.getAbsolutePath(), deleted );
        }
    }

    private void notifyStatus( String key, CacheItem.CacheState previous, CacheItem.CacheState current )
    {
        if ( previous != current && statusListener != null )
            statusListener.onStatusChanged( key, current );
    }
}
