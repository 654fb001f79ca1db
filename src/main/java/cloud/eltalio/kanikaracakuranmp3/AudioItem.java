package cloud.eltalio.kanikaracakuranmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One playable entry of a playlist: an episode, a stream, an asset or a feed that expands into
 * episodes. Immutable; passed through Bundles and Intents as a Parcelable.
 */
public final class AudioItem implements Parcelable {
    public enum Type {
        AUDIO(false),
        LIVE_STREAM(true),
        // A podcast feed: the playlist manager expands it into its episodes.
        PODCAST(false);

        private final boolean liveStream;

        Type(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String author;
        public String subtitle;
        public String album;
        public String pubDate;
        public int duration;
        public Type type = Type.AUDIO;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.author = in.readString();
            builder.subtitle = in.readString();
            builder.album = in.readString();
            builder.pubDate = in.readString();
            builder.duration = in.readInt();
            // The type travels as its name and is written last; these reads must keep the same
            // order as the writes in writeToParcel.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final String uri;
    public final String title;
    public final String description;
    public final String author;
    public final String subtitle;
    public final String album;
    public final String pubDate;
    /** Length in seconds; 0 when unknown. */
    public final int duration;
    public final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        subtitle = builder.subtitle;
        album = builder.album;
        pubDate = builder.pubDate;
        duration = builder.duration;
        // A missing type becomes AUDIO, so type is never null, and isLive() and writeToParcel
        // depend on that.
        type = builder.type != null ? builder.type : Type.AUDIO;
    }

    /** An item with nothing to play, used where a non-null item is needed. */
    public static AudioItem empty() {
        Builder builder = new Builder();
        // An empty uri makes isError() true, and makes isAsset(), isRemote() and isLocal() false.
        builder.uri = "";
        builder.title = "";
        return builder.build();
    }

    /** Null-safe sameness: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same entry: the same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Only uri and title count here, unlike equals(), so a copy with another duration or
        // description is still the same entry.
        return other != null
                && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A path inside the app's assets: relative, without a scheme. */
    public boolean isAsset() {
        // Any colon rules the uri out, so "http:", "https:" and "file:" uris are never assets.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isLocal() {
        return isAsset() || (uri != null && (uri.startsWith("/") || uri.startsWith("file:")));
    }

    public boolean isLive() {
        return type.isLiveStream();
    }

    /** An item without a uri can't be played; the player reports the error. */
    public boolean isError() {
        return uri == null || uri.length() == 0;
    }

    public boolean isDownloadable() {
        // Live streams are never downloadable, even over http(s).
        return isRemote() && !isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part here, so hashCode() must hash the same set.
        return duration == other.duration
                && type == other.type
                && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(author, other.author)
                && Objects.equals(subtitle, other.subtitle)
                && Objects.equals(album, other.album)
                && Objects.equals(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, author, subtitle, album, pubDate, duration, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format that createFromParcel reads back.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }
}
