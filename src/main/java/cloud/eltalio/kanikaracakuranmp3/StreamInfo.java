package cloud.eltalio.kanikaracakuranmp3;

/**
 * What a SHOUTcast v1 server's status page ("7.html") says about its stream:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfo {
    /**
     * Seven zero-or-empty values: callers tell "nothing known" apart by identity, not by these
     * values.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 when the source is connected, 0 when the stream is offline. */
    public final int status;
    public final int currentListeners;
    /** The listener slots the server allows; the v1 page gives this as MAXLISTENERS. */
    public final int listenerLimit;
    public final int peakListeners;
    /** MAXLISTENERS, the configured maximum (the page has no other maximum). */
    public final int maxListeners;
    /** kbit/s */
    public final int bitrate;
    private final String nowPlaying;

    /**
     * The order is status first, unlike the page; parse passes MAXLISTENERS for both listenerLimit
     * and maxListeners.
     */
    StreamInfo(int status, int currentListeners, int listenerLimit, int peakListeners,
            int maxListeners, int bitrate, String nowPlaying) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /** The one shared "nothing known" instance (compare with ==). */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The current song title, "" when none. */
    public String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Reads a status page: its text without tags is the seven comma-separated values (the song
     * title last, and it may hold commas). Null when the text is not such a page.
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        // Strips every tag, so "<html><body>1,1,5,100,3,128,Song, Part 2</body></html>" becomes
        // "1,1,5,100,3,128,Song, Part 2".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any further commas in the title: the example above gives the title
        // "Song, Part 2".
        String[] fields = text.split(",", 7);
        // Six fields is a page without a title; it still parses, with "" as the title.
        if (fields.length < 6) {
            return null;
        }
        try {
            int current = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peak = Integer.parseInt(fields[2].trim());
            int max = Integer.parseInt(fields[3].trim());
            // fields[4], UNIQUELISTENERS, is not read.
            int bitrate = Integer.parseInt(fields[5].trim());
            String title = fields.length > 6 ? fields[6].trim() : "";
            return new StreamInfo(status, current, max, peak, max, bitrate, title);
        } catch (NumberFormatException e) {
            // An empty or non-numeric field makes the whole page unreadable, not just that value.
            return null;
        }
    }
}
