/*
 * Holds a podcast's episodes and a current index, which next() and previous() move according to
 * the repeat mode. PlaylistExpander takes parallel track arrays and downloads each feed entry over
 * HTTP. From the RSS it collects the channel's details and one AudioItem per item that has an
 * enclosure, then build() copies everything into a new Playlist. PlaylistLoader snapshots a
 * Playlist and writes it as one JSON file, or reads that file back; the Playlist(loader, context)
 * constructor then copies the loaded fields and checks the saved index. Both helpers report
 * progress through a volatile state field, which another thread may set to CANCELLED.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The episodes of a podcast with the player's place in them. Built by a PlaylistExpander (from
 * resources or a feed) or a PlaylistLoader (from its saved file).
 */
public class Playlist {
    /**
     * Saved by name in the playlist file, as RepeatMode is, so renaming a constant makes older
     * files fail to load.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK replays an item only when it finished by itself. ALL_TRACKS wraps at both ends.
     * OFF stops after the last item and stays on the first before it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum OrderType {
        MANUAL
    }

    /**
     * Lets next() tell an item that ended by itself (COMPLETED), the only case ONE_TRACK repeats,
     * from a requested move (MANUAL).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String source;
    public String category;
    /** Asset folder of asset items; null or empty for none. */
    public String folder;
    public String className;
    /** Part of the class name of the screens that show this playlist, e.g. "Podcast18871". */
    public String classNameFragment;
    /**
     * Milliseconds since the epoch, stamped when expand() succeeds; 0 for an expander built
     * without expanding.
     */
    public long createdTime;
    public Bundle extras;
    public List<AudioItem> items = new ArrayList<>();
    public OrderType orderType = OrderType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written to the saved file, so a playlist rebuilt from a PlaylistLoader starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current item. setCurrentIndex stores any value, so readers go through getItem,
     * which gives null out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** A playlist from a loaded file; a missing title falls back to the app's label. */
    public Playlist(PlaylistLoader loader, Context context) {
        id = loader.id;
        name = loader.name;
        title = loader.title != null ? loader.title : appLabel(context);
        description = loader.description;
        author = loader.author;
        imageUrl = loader.imageUrl;
        link = loader.link;
        source = loader.source;
        category = loader.category;
        folder = loader.folder;
        className = loader.className;
        classNameFragment = fragmentOf(id);
        createdTime = loader.timestamp;
        items = new ArrayList<>(loader.items);
        shuffleMode = loader.shuffleMode;
        repeatMode = loader.repeatMode;
        // A saved index past the loaded items, e.g. 7 with five items, becomes -1 instead of
        // pointing past the list.
        currentIndex = isValidIndex(loader.currentIndex) ? loader.currentIndex : -1;
    }

    /** Whether this app's playlist comes from a feed, so it is loaded or expanded by the manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast18871_playlist_expandable);
    }

    /**
     * Nothing to wait for: the manager hands a playlist over once it is built, and the broadcast
     * that announces it reaches the main thread through the looper's queue, which publishes it.
     */
    public static void ensureLoaded() {
    }

    /**
     * The application's label from the package manager, used when no title is known.
     */
    private static String appLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Reads to the end of the stream and decodes it as UTF-8. It doesn't close the stream; both
     * callers do that with try-with-resources.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "Podcast18871/podcast_playlist_0" gives "Podcast18871". */
    private static String fragmentOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first match. Objects.equals lets a null uri match an item whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (Objects.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The same playlist, maybe another copy of it: the same id. */
    public boolean isSame(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the next item and returns its index, or returns -1 when playback should stop there.
     * At the end of a track ONE_TRACK repeats it; past the last item ALL_TRACKS wraps and OFF stops.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only a track that ended by itself repeats under ONE_TRACK. A manual skip moves on, and
        // at the end it stops as with OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From -1 this starts at 0. With three items and currentIndex 2, index becomes 3:
        // ALL_TRACKS wraps to 0, and the other modes return -1 with currentIndex left at 2.
        int index = currentIndex + 1;
        if (index >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the previous item and returns its index; before the first, ALL_TRACKS wraps and the others stay. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // From 0 or -1 the index goes negative. With three items, ALL_TRACKS gives 2 and the other
        // modes give 0, replaying the first track.
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist from track arrays (resources): feed entries are fetched and expanded into
     * their episodes, other entries pass through as items.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand() runs, then RUNNING. EXPANDING is set at the first feed entry and
         * kept for the rest of the run. DONE follows success and also a failure that wasn't a
         * cancel.
         */
        public enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDING,
            CANCELLED,
            DONE
        }

        /**
         * Matched against the parser's namespace URI, so iTunes tags are recognised whatever
         * prefix the feed binds to them.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Volatile so expand() sees a cancel() made on another thread; it checks before each entry
         * and after the loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String activityClassName;
        public List<AudioItem> items;
        public long timestamp;
        public OrderType orderType = OrderType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // The app label stays the title unless a feed's channel title replaces it in
            // parseFeed.
            title = appLabel(context);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Parallel arrays: entry i is files[i] with titles[i], descriptions[i] and types[i], where
         * each type is an AudioItem.Type name. An index missing from an array that gets read makes
         * expand() return null.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            // Set before disconnecting. The IOException the disconnect causes in fetch() is then
            // seen as a cancel, and DONE isn't written.
            state = ExpandState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // id and name fill in for each other when only one is set.
            playlist.id = id != null ? id : name;
            playlist.name = name != null ? name : id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.className = activityClassName;
            playlist.classNameFragment = fragmentOf(playlist.id);
            playlist.createdTime = timestamp;
            // Copied, so later changes to the expander's list don't reach the playlist; null gives
            // an empty list.
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.orderType = orderType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Fetches and parses every feed entry; returns null when cancelled or when a feed can't be
         * fetched or parsed.
         */
        public Playlist expand() {
            if (isCancelled() || files == null) {
                return null;
            }
            state = ExpandState.RUNNING;
            // A fresh list for each run, because parseFeed adds episodes to this field.
            items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // An unknown type name throws IllegalArgumentException, which the
                    // RuntimeException catch turns into a null result.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        state = ExpandState.EXPANDING;
                        // Adds the feed's episodes in feed order and may overwrite title,
                        // description, author, imageUrl and link. With two feeds, the later feed's
                        // tags win.
                        parseFeed(fetch(files[i]));
                    } else {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.type = type;
                        items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // A failure caused by cancel()'s disconnect keeps CANCELLED; any other failure
                // ends DONE with no playlist.
                if (!isCancelled()) {
                    state = ExpandState.DONE;
                }
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            timestamp = System.currentTimeMillis();
            state = ExpandState.DONE;
            return build();
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so cancel() can break a blocked connect or read.
            connection = conn;
            try {
                // 15 seconds for connecting and 15 for each wait on data; a timeout throws
                // IOException and fails the whole expansion.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    return readText(in);
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** RSS 2.0 with the iTunes tags: the channel's details and one item per episode. */
        private void parseFeed(String xml) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getName() gives the local name and getNamespace() the
            // URI, so itunes:author and a plain author are told apart.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new java.io.StringReader(xml));
            // Set by a channel element at any depth; without one, the text is rejected.
            boolean sawChannel = false;
            // Non-null only between an item's start and end tags, so it decides whether a tag
            // describes an episode or the channel.
            AudioItem.Builder item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    if ("channel".equals(tag)) {
                        sawChannel = true;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem.Builder();
                    } else if (item != null) {
                        if (itunes && "subtitle".equals(tag)) {
                            // nextText() reads the element's text and leaves the parser on its end
                            // tag, which the next() at the end of the loop steps past.
                            item.subtitle = parser.nextText().trim();
                        } else if (itunes && "author".equals(tag)) {
                            item.author = parser.nextText().trim();
                        } else if (itunes && "duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText().trim());
                        } else if (!itunes && "title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if (!itunes && "description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if (!itunes && "pubDate".equals(tag)) {
                            item.pubDate = parser.nextText().trim();
                        } else if (!itunes && "enclosure".equals(tag)) {
                            // The audio address is the enclosure's url attribute, read without a
                            // namespace.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (parser.getDepth() == 3) {
                        // Direct children of the channel describe the podcast itself.
                        if (itunes && "author".equals(tag)) {
                            author = parser.nextText().trim();
                        } else if (itunes && "image".equals(tag)) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (!itunes && "title".equals(tag)) {
                            // Depth counts rss as 1 and channel as 2. A title nested deeper, such
                            // as the one inside the channel's image element, isn't taken as the
                            // podcast's title.
                            title = parser.nextText().trim();
                        } else if (!itunes && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if (!itunes && "link".equals(tag)) {
                            link = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // An item without an enclosure has nothing to play.
                    if (item.uri != null && item.uri.length() > 0) {
                        items.add(item.build());
                    }
                    item = null;
                }
                // Text that isn't well-formed XML makes next() throw XmlPullParserException, which
                // expand() turns into null.
                event = parser.next();
            }
            if (!sawChannel) {
                // A document with no channel element, such as an Atom feed, fails here instead of
                // giving an empty playlist.
                throw new XmlPullParserException("Not an RSS feed: no channel");
            }
        }

        /** "90", "1:30" and "0:01:30" are all 90 seconds; text that isn't a duration gives 0, none. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each colon-separated part is one base-60 digit: "1:02:03" gives (1*60+2)*60+3 =
                // 3723. An empty or non-numeric part, as in "" or "1.5", throws, giving 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        /**
         * PENDING until load() runs, then RUNNING. DONE follows a successful load or any save(),
         * and FAILED a file that doesn't parse. No method here sets CANCELLED; load() only checks
         * for it.
         */
        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * Volatile so load() sees a state written on another thread when it checks after reading
         * and before marking DONE.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was expanded from its feed. */
        public long timestamp;
        String id;
        String name;
        String title;
        String description;
        String author;
        String imageUrl;
        String link;
        String source;
        String category;
        String folder;
        String className;
        int currentIndex = -1;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();

        public PlaylistLoader() {
        }

        /**
         * Snapshot for save(). The list is copied, so later changes to the playlist's list don't
         * change what gets saved.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            imageUrl = playlist.imageUrl;
            link = playlist.link;
            source = playlist.source;
            category = playlist.category;
            folder = playlist.folder;
            className = playlist.className;
            currentIndex = playlist.getCurrentIndex();
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            items = new ArrayList<>(playlist.items);
            timestamp = playlist.createdTime;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; a file that doesn't parse leaves FAILED. */
        public void load(Context context, String filename) throws IOException {
            // Errors opening or reading the file go to the caller with state still RUNNING.
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp and items are required. getLong and getJSONArray throw JSONException
                // when either is missing, and the load ends FAILED.
                timestamp = json.getLong("timestamp");
                // A missing key gives the null fallback. save() leaves null fields out, since
                // Android's JSONObject.put removes a key given null, so they come back as null.
                id = json.optString("id", null);
                name = json.optString("name", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                author = json.optString("author", null);
                imageUrl = json.optString("imageUrl", null);
                link = json.optString("link", null);
                source = json.optString("source", null);
                category = json.optString("category", null);
                folder = json.optString("folder", null);
                className = json.optString("className", null);
                currentIndex = json.optInt("currentIndex", -1);
                // A mode name this enum doesn't know throws IllegalArgumentException, which ends
                // the load FAILED.
                shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = entry.optString("uri", null);
                    builder.title = entry.optString("title", null);
                    builder.description = entry.optString("description", null);
                    builder.author = entry.optString("author", null);
                    builder.subtitle = entry.optString("subtitle", null);
                    builder.album = entry.optString("album", null);
                    builder.pubDate = entry.optString("pubDate", null);
                    builder.duration = entry.optInt("duration", 0);
                    builder.type = AudioItem.Type.valueOf(entry.optString("type", AudioItem.Type.AUDIO.name()));
                    items.add(builder.build());
                }
                // A cancel during parsing keeps CANCELLED, though the fields are already filled.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // Fields parsed before the error keep their new values.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes every field, the index and modes included, as one JSON object and replaces any
         * file of that name. JSON errors reach the caller as IOException.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", id);
                json.put("name", name);
                json.put("title", title);
                json.put("description", description);
                json.put("author", author);
                json.put("imageUrl", imageUrl);
                json.put("link", link);
                json.put("source", source);
                json.put("category", category);
                json.put("folder", folder);
                json.put("className", className);
                json.put("currentIndex", currentIndex);
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("author", item.author);
                    entry.put("subtitle", item.subtitle);
                    entry.put("album", item.album);
                    entry.put("pubDate", item.pubDate);
                    entry.put("duration", item.duration);
                    // item.type must not be null here; its name is what load() passes to valueOf.
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Sets DONE even when the state was CANCELLED.
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
