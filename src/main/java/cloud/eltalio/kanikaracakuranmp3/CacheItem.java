package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;

/**
 * One entry of the download cache. AudioCacheMap keeps the entries by the item's uri.
 */
public class CacheItem
{
    /**
     * Each state keeps the string resource of its label, so a Context is needed to turn it into
     * text.
     */
    public enum CacheState
    {
        NONE( R.string.cache_state_none ),
        QUEUED( R.string.cache_state_queued ),
        DOWNLOADING( R.string.cache_state_downloading ),
        DOWNLOADED( R.string.cache_state_downloaded ),
        READY( R.string.cache_state_ready ),
        PLAYING( R.string.cache_state_playing ),
        STREAMING( R.string.cache_state_streaming ),
        PAUSED( R.string.cache_state_paused ),
        STOPPED( R.string.cache_state_stopped ),
        CANCELLED( R.string.cache_state_cancelled ),
        ERROR( R.string.cache_state_error );

        private final int labelId;

        CacheState( int labelId )
        {
            this.labelId = labelId;
        }

        // The text shown for this state, e.g. in a list row or the episode screen's status line.
        public String getLabel( Context context )
        {
            return context.getString( labelId );
        }
    }

    // True when the file has been downloaded completely into the cache directory.
    public boolean available;
    // Name of the cached file inside the cache directory; empty until a download is started.
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // Resume position in milliseconds.
    public int progress;

    /**
     * A new item on each call: not available, empty file name, state NONE and progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    // A detached copy, so readers on other threads do not see later changes half done.
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.available = available;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
