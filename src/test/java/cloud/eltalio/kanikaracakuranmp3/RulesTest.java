/*
 * Robolectric tests of rules that need no screen. DateParser must accept feed date text and give
 * null for anything else, and durations written as h:mm:ss must become seconds. A playlist at its
 * last item must advance according to its repeat mode and the reason for advancing.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void feedDatesAndDurationsParseAndOtherTextDoesNot() {
        // The parsed date must equal this millisecond count. Free text and the empty string give
        // null rather than throwing.
        assertEquals(1793606400000L, DateParser.parse("Mon, 02 Nov 2026 08:00:00 GMT").getTime());
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse(""));
        // 1 h 2 min 3 s is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
        // An empty or unreadable duration is no duration, and the episode is still listed.
        assertEquals(0, Playlist.PlaylistExpander.parseDuration(""));
    }

    /**
     * Three items that have only a uri, with the current index set to 2, the last one, so each
     * case starts at the end of the list.
     */
    private static Playlist playlistAtLastOfThree(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast18871/podcast_playlist_0", "Podcast");
        List<AudioItem> items = new ArrayList<>();
        for (String uri : Arrays.asList("a.mp3", "b.mp3", "c.mp3")) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            items.add(builder.build());
        }
        expander.items = items;
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void theEndOfTheListAdvancesAsTheRepeatModeSays() {
        Playlist off = playlistAtLastOfThree(Playlist.RepeatMode.OFF);
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlistAtLastOfThree(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the track only when it completed; a manual next from the last item
        // gives -1.
        assertEquals(2, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlistAtLastOfThree(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last item to 0, and previous must then give 2, the last item
        // again.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
    }
}
