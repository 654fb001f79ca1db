package cloud.eltalio.kanikaracakuranmp3;

/**
 * How an episode is played: streamed from its uri, or downloaded into the cache first. Stored by
 * name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /**
     * Stored by name, so renaming a constant stops saved preferences from being read.
     */
    STREAM,
    DOWNLOAD
}
