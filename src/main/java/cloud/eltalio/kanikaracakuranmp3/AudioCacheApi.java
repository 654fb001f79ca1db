package cloud.eltalio.kanikaracakuranmp3;

/**
 * The read side of the download cache: what a list row needs to show an item's cache state.
 * AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    /**
     * The saved resume position of the item in milliseconds, or -1 when the cache has no entry
     * for the key.
     */
    int getProgress( String key );

    /**
     * The cache state of the item, NONE when the cache has no entry for the key.
     */
    CacheItem.CacheState getStatus( String key );
}
