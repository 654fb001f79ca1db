/*
 * Robolectric tests of the podcast list screen Podcast18871 against a feed served on the local
 * machine. They cover listing the episodes and saving the playlist, refreshing, reusing a fresh
 * saved playlist or fetching again for a stale one, feed and file errors, playback from the
 * context menu and the control buttons, the repeat mode, and the jump to the current episode. Each
 * test gets a started FeedServer and a new Host, whose app holds the playlist file and the
 * preferences. The helpers chain start, launched and launch; row, rowText and contextMenu need a
 * launched list, because they read its shown rows. Tests change what the feed returns with
 * FeedServer.serve before the action that fetches it.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Name of the file in the app's file folder where the list saves its playlist. Tests check
     * that it appears, or write a playlist or unreadable bytes to it before launching.
     */
    private static final String PLAYLIST_FILE = "Podcast18871_playlist.json";
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that a launch can fetch the feed. The unreachable-feed test
        // stops it again before starting the list.
        FeedServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        FeedServer.stop();
    }

    /**
     * Launches the way a home screen does: an ACTION_MAIN intent in the launcher category, aimed
     * at Podcast18871 by class name. setup() takes the activity through create, start and resume,
     * and this returns without waiting for the feed.
     */
    private ActivityController<Podcast18871> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast18871.class.getName());
        return Robolectric.buildActivity(Podcast18871.class, launcher).setup();
    }

    private Podcast18871 launch(int episodes) {
        return launched(episodes).get();
    }

    /** Starts the list and waits until it shows this many episodes. */
    private ActivityController<Podcast18871> launched(int episodes) {
        ActivityController<Podcast18871> controller = start();
        Podcast18871 activity = controller.get();
        // The adapter is null until the first playlist arrives, so it is checked before its count.
        // With launched(3) this waits until getItemCount() is 3.
        host.until(episodes + " episodes", () -> adapter(activity) != null && adapter(activity).getItemCount() == episodes);
        host.settle();
        return controller;
    }

    private static AudioListAdapter adapter(Podcast18871 activity) {
        return (AudioListAdapter) activity.recyclerView.getAdapter();
    }

    private static View row(Podcast18871 activity, int position) {
        // The rows live in a ListView that is the first child of recyclerView, and ListView
        // numbers only its shown children. The adapter position is therefore shifted by the first
        // visible position: position 2 with row 0 at the top is child 2. A row out of view gives
        // null, and rowText then fails on it.
        ListView list = (ListView) activity.recyclerView.getChildAt(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String rowText(Podcast18871 activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextMenu(Podcast18871 activity, int position, String title) {
        // Builds the menu directly and lets the row fill it as a long press would. The first entry
        // whose title matches by its characters goes to onContextItemSelected, which must report
        // it handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                assertTrue(activity.onContextItemSelected(item));
                host.settle();
                return;
            }
        }
        throw new AssertionError("No \"" + title + "\" in the context menu of row " + position);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private static String feedWithFirstTitle(String title) throws Exception {
        // Reads the feed from stubs/podcast relative to the working directory and swaps the first
        // episode's title. String.replace changes every occurrence, and a feed without "Episode 1:
        // A" comes back unchanged.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast/feed.xml")), StandardCharsets.UTF_8);
        return feed.replace("Episode 1: A", title);
    }

    private MenuItem refreshItem(Podcast18871 activity) {
        // Tests read isActionViewExpanded on this item as the refresh progress: it is expanded
        // right after the click and collapsed once the refresh ends.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void startListsTheFeedsEpisodesAndSavesThePlaylist() {
        Podcast18871 activity = launch(3);
        assertEquals("Episode 1: A", rowText(activity, 0, R.id.item_title));
        assertEquals("Episode 3: E", rowText(activity, 2, R.id.item_title));
        // Each item keeps the media address the feed gives for its episode, here the third
        // episode's file on the local server.
        assertEquals("http://localhost:8071/episode3.wav", adapter(activity).getItem(2).uri);
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        // Saving can finish after the rows show, so the test waits for the file before checking
        // the stored status.
        host.until("the playlist file", saved::exists);
        assertEquals(PlaylistStatus.SAVED, Podcast18871_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainAndTheSavedPlaylistLoadsOnTheNextStart() throws Exception {
        ActivityController<Podcast18871> first = launched(3);

        FeedServer.serve("feed.xml", feedWithFirstTitle("Episode 1: Renamed"));
        // The click starts a fetch of the changed feed. The wait ends once adapter item 0 carries
        // the new title, and the collapsed action view then shows that the refresh finished.
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        host.until("the refreshed feed", () -> "Episode 1: Renamed".equals(adapter(first.get()).getItem(0).title));
        host.settle();
        assertFalse(refreshItem(first.get()).isActionViewExpanded());
        // The first list is fully torn down before the second launch, so the second start has only
        // the saved file and the feed to build from.
        first.pause().stop().destroy();
        host.settle();

        // The saved playlist is fresh, so the next start shows it without asking the feed.
        FeedServer.serve("feed.xml", feedWithFirstTitle("Episode 1: Not fetched"));
        Podcast18871 second = launch(3);
        assertEquals("Episode 1: Renamed", rowText(second, 0, R.id.item_title));
    }

    @Test
    public void aStalePlaylistIsExpandedAgain() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast18871/podcast_playlist_0", "Podcast");
        // Two days back (2 × 86,400,000 ms) makes this saved playlist stale. The start must fetch
        // the feed again, and the feed's first title on row 0 shows that it did.
        expander.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(expander.build()).save(host.app, PLAYLIST_FILE);

        Podcast18871 activity = launch(3);
        assertEquals("Episode 1: A", rowText(activity, 0, R.id.item_title));
    }

    @Test
    public void anUnreachableFeedIsAnExpansionError() {
        // With the server stopped, the fetch cannot connect. The list may end with no adapter or
        // with an empty one, and both are read as zero rows.
        FeedServer.stop();
        Podcast18871 activity = start().get();
        host.until("the expansion error", () ->
                Podcast18871_PlaylistManager.getStoredStatus(host.app) == PlaylistStatus.ERROR_EXPANDING);
        host.settle();
        assertEquals(0, adapter(activity) == null ? 0 : adapter(activity).getItemCount());
    }

    @Test
    public void aMalformedFeedOnRefreshStopsTheRefreshProgress() {
        Podcast18871 activity = launch(3);
        // An HTML page instead of a feed. The refresh must fail, collapse its progress view and
        // keep the three rows the list already had.
        FeedServer.serve("feed.xml", "<html><body>Not a feed</body></html>");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked right after the click, before the fetch has failed, so the progress view is
        // still expanded.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        host.until("the expansion error", () ->
                Podcast18871_PlaylistManager.getStoredStatus(host.app) == PlaylistStatus.ERROR_EXPANDING);
        host.settle();
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(3, adapter(activity).getItemCount());
    }

    @Test
    public void contextMenuStreamsPausesAndStopsAnEpisode() {
        Podcast18871 activity = launch(3);
        contextMenu(activity, 1, "Stream");
        // The clock is moved on 1200 ms so that playback has begun before the player and the row
        // status are checked.
        host.advance(1200);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        assertEquals("Playing", rowText(activity, 1, R.id.item_status));

        contextMenu(activity, 1, "Pause");
        assertTrue(player().isPaused());
        assertEquals("Paused", rowText(activity, 1, R.id.item_status));

        contextMenu(activity, 1, "Stop");
        assertTrue(player().isStopped());
    }

    @Test
    public void controlsMoveBetweenEpisodesAndSetTheRepeatMode() {
        Podcast18871 activity = launch(3);
        contextMenu(activity, 0, "Stream");
        host.advance(500);

        // Each button click is settled and followed by 500 ms, so the player has switched track
        // before its index is read.
        activity.findViewById(R.id.next).performClick();
        host.settle();
        host.advance(500);
        assertEquals(1, player().currentTrackIndex);
        assertTrue(player().isPlaying());

        activity.findViewById(R.id.prev).performClick();
        host.settle();
        host.advance(500);
        assertEquals(0, player().currentTrackIndex);

        // Two clicks on the indicator step the stored mode to ONE_TRACK and then ALL_TRACKS.
        // Choosing off and then all from the menu must leave ALL_TRACKS both in the preferences
        // and on the service's playlist.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", repeatModeSetting());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", repeatModeSetting());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", repeatModeSetting());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AudioService.getPlaylist().repeatMode);
    }

    private String repeatModeSetting() {
        // REPEAT_MODE is kept in this private preferences file; null means it was never written.
        return host.app.getSharedPreferences("cloud.eltalio.kanikaracakuranmp3.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }

    @Test
    public void gotoCurrentTrackOpensThePlayingEpisode() {
        Podcast18871 activity = launch(3);
        contextMenu(activity, 2, "Stream");
        host.advance(500);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // getNextStartedActivity gives the intent the list started. TRACK_INDEX defaults to -1
        // here, so a missing extra fails instead of matching 0.
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertNotNull(episode);
        assertEquals(Podcast18871_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void gotoCurrentTrackAfterComingBackOpensThePausedEpisode() {
        ActivityController<Podcast18871> controller = launched(3);
        Podcast18871 activity = controller.get();
        contextMenu(activity, 2, "Stream");
        host.advance(500);

        // Open the first episode; the list saves its playlist (on the third episode) as it stops.
        assertTrue(row(activity, 0).performClick());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        host.settle();
        // The episode screen is built from the intent that the row click started, so it opens on
        // the first episode.
        ActivityController<Podcast18871_Episode> episode = Robolectric.buildActivity(Podcast18871_Episode.class, opened).setup();
        host.settle();
        // Play and then pause on the episode screen leave the player paused on episode 0, away
        // from episode 2, where the list stood when it stopped.
        episode.get().findViewById(R.id.play).performClick();
        host.settle();
        host.advance(500);
        episode.get().findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player().isPaused());

        // Back to the list, which reloads the saved playlist.
        episode.pause();
        // These calls follow Android's order for going back: the leaving screen pauses, the list
        // restarts and resumes, and only then does the episode screen stop and get destroyed.
        controller.restart().resume();
        episode.stop().destroy();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(activity).getNextStartedActivity();
        assertNotNull(current);
        // Expected 0, the episode played and paused on the episode screen, not 2, where the list's
        // saved playlist stood.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aPlayRequestWithoutAPlaylistLoadsItAndPlays() throws Exception {
        // A new process, with no screen, gets the play request that a finished download sends.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast18871/podcast_playlist_0", "Podcast");
        // The playlist has one entry whose address is the feed itself, typed PODCAST. The play
        // request below needs a track 1, so expand() must turn this entry into the feed's episodes
        // before the playlist is saved.
        expander.setTracks(new String[] { FeedServer.BASE + "feed.xml" }, new String[] { "" }, new String[] { "" },
                new String[] { "PODCAST" });
        new Playlist.PlaylistLoader(expander.expand()).save(host.app, PLAYLIST_FILE);
        // No activity is built, so the play request arrives through the pending intent alone. The
        // check after 200 ms expects the player on track 1.
        Podcast18871.createPlayPendingIntent(host.app, null, 1, null, 1).send();

        host.settle();
        host.advance(200);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
    }

    @Test
    public void anUnreadablePlaylistFileEndsTheLoadAndDropsThePlayRequest() throws Exception {
        // These bytes are not a playlist. The load must end with ERROR_LOADING, clear the
        // loading-or-expanding flag and start nothing.
        Files.write(host.app.getFileStreamPath(PLAYLIST_FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        Podcast18871.createPlayPendingIntent(host.app, null, 1, null, 1).send();

        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast18871_PlaylistManager.getStoredStatus(host.app));
        assertFalse(Podcast18871_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(player().isPlaying());
    }

    @Test
    public void aRefreshThatEndsAfterTheListStoppedStillReachesThePlayer() throws Exception {
        ActivityController<Podcast18871> controller = launched(3);
        Podcast18871 activity = controller.get();
        contextMenu(activity, 1, "Stream");
        host.advance(500);

        FeedServer.serve("feed.xml", feedWithFirstTitle("Episode 1: Renamed"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The list is stopped right after the click, so the fetch ends with no list showing, and
        // its result must still reach the service.
        controller.pause().stop();
        host.until("the refreshed playlist", () -> Podcast18871_PlaylistManager.getCurrentPlaylist() != null
                && "Episode 1: Renamed".equals(Podcast18871_PlaylistManager.getCurrentPlaylist().getItem(0).title));
        host.settle();
        // The service's playlist carries the new title yet keeps index 1, and the episode streamed
        // before the refresh goes on playing.
        assertEquals("Episode 1: Renamed", AudioService.getPlaylist().getItem(0).title);
        assertEquals(1, AudioService.getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());
    }

    @Test
    public void theNextEpisodeStartsAtTheEndOfOneWhileTheLastStops() {
        Podcast18871 activity = launch(3);
        contextMenu(activity, 1, "Stream");
        // One media length plus 500 ms carries playback past the end of track 1, so track 2 must
        // be playing. A second such span ends track 2, the last one, and the player stops on index
        // 2.
        host.advance(Host.MEDIA_DURATION_MS + 500);
        assertEquals(2, player().currentTrackIndex);
        assertTrue(player().isPlaying());

        host.advance(Host.MEDIA_DURATION_MS + 500);
        assertTrue(player().isStopped());
        assertEquals(2, player().currentTrackIndex);
    }
}
