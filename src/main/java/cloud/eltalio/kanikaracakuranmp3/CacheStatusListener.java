package cloud.eltalio.kanikaracakuranmp3;

/**
 * Told by AudioCacheMap whenever the state of one of its entries really changes.
 */
public interface CacheStatusListener
{
    /**
     * key is the key the entry is kept under in AudioCacheMap; status is its new state.
     */
    void onStatusChanged( String key, CacheItem.CacheState status );
}
