/*
 * Drives the podcast list and episode screens under Robolectric, with FeedServer serving
 * stubs/podcast on localhost:8071 and Host running services and the clock. Most tests launch the
 * list through a launcher intent, wait for its three episodes, tap the first row, and build the
 * episode screen from the activity intent that the tap recorded. From there they check the shown
 * text, the toolbar and menu, and play, pause, rewind and stop through AudioService. The DOWNLOAD
 * play mode preference makes AudioCacheService fetch the file first; those tests check the cached
 * copy, playing from it, an HTTP error, and deleting through the row's context menu. Two tests
 * first make the player play another episode or another playlist, and check that the shown episode
 * and its saved position stay as they were.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import cloud.eltalio.kanikaracakuranmp3.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * FeedServer maps the path "episode1.wav" to stubs/podcast/episode1.wav.
     */
    private static final String EPISODE1 = FeedServer.BASE + "episode1.wav";

    private Host host;
    private Podcast18871 list;

    @Before
    public void setUp() throws Exception {
        // start also clears the paths that an earlier test made fail or answer other text.
        FeedServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // stop sets the server to null, so the next test's start binds port 8071 again instead of
        // returning early.
        FeedServer.stop();
    }

    /** The list's first row, as the list shows it. */
    private View firstRow() {
        // Child 0 of the RecyclerView is cast to a ViewGroup that holds the rows; the wait covers
        // rows laid out after the adapter is set.
        ViewGroup rows = (ViewGroup) list.recyclerView.getChildAt(0);
        host.until("the first row", () -> rows.getChildCount() > 0);
        return rows.getChildAt(0);
    }

    /** Launches the list, taps its first row and opens the episode screen that the tap asks for. */
    private Podcast18871_Episode openFirstEpisode() {
        launchList();
        return tapFirstRow();
    }

    private void launchList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast18871.class.getName());
        list = Robolectric.buildActivity(Podcast18871.class, launcher).setup().get();
        // Three is the number of episodes in the served feed; the adapter may be set before all of
        // them are loaded.
        host.until("the episodes", () -> list.recyclerView.getAdapter() != null
                && list.recyclerView.getAdapter().getItemCount() == 3);
    }

    private Podcast18871_Episode tapFirstRow() {
        // performClick returns true only when a click listener ran.
        assertTrue(firstRow().performClick());
        // Robolectric records startActivity instead of launching, so the screen is built from that
        // intent, with whatever extras the list put in it.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull("the tap starts the episode screen", started);
        Podcast18871_Episode episode = Robolectric.buildActivity(Podcast18871_Episode.class, started).setup().get();
        // Delivers the service starts that the new screen asked for and drains the main looper.
        host.settle();
        return episode;
    }

    private static String text(Podcast18871_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static boolean visible(Podcast18871_Episode episode, int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void downloadMode() {
        // commit writes synchronously, so the mode is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    @Test
    public void tappingARowShowsTheEpisode() {
        Podcast18871_Episode episode = openFirstEpisode();
        assertEquals("Episode 1: A", text(episode, R.id.title_text));
        // The first of the feed's three episodes.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertTrue(visible(episode, R.id.date_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("The first episode: three seconds of a 440 Hz tone.", text(episode, R.id.description_text));
        // The header is drawn on the blue bar in the toolbar theme's white.
        assertEquals(Color.WHITE, ((TextView) episode.findViewById(R.id.track_text)).getCurrentTextColor());
    }

    @Test
    public void theToolbarGoesUpToTheListAndTheMenuOpensThePreferences() {
        Podcast18871_Episode episode = openFirstEpisode();
        assertEquals("Podcast", episode.getActionBar().getTitle().toString());
        // The bit test passes whatever other display options are set.
        assertTrue((episode.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(Podcast18871.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        // Going up starts the list and also finishes the episode screen.
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playPauseRewindAndStop() {
        Podcast18871_Episode episode = openFirstEpisode();
        AudioService service = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // 1200 ms of looper time is shown as "0:01", since the whole seconds are shown: 1200 /
        // 1000 = 1.
        host.advance(1200);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(EPISODE1, service.getCurrentItem().uri);
        assertTrue(visible(episode, R.id.pause));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("0:01", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.settle();
        // The position read right after the pause must not move during the next 1000 ms.
        int pausedAt = service.getPosition();
        host.advance(1000);
        assertTrue(service.isPaused());
        assertEquals(pausedAt, service.getPosition());
        assertTrue(visible(episode, R.id.play));
        assertEquals("Paused", text(episode, R.id.status_text));

        // clickMenuItem returns whether the item was handled.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        host.settle();
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));

        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        assertTrue(visible(episode, R.id.play));
    }

    @Test
    public void downloadModeDownloadsAndPlaysFromTheCacheAndTheListDeletesIt() throws Exception {
        downloadMode();
        Podcast18871_Episode episode = openFirstEpisode();
        AudioCacheService cache = host.service(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        host.until("the download", () -> cache.isReady(EPISODE1));
        host.settle();
        File file = new File(cache.getFilePath(EPISODE1));
        byte[] episode1 = Files.readAllBytes(Paths.get("stubs", "podcast", "episode1.wav"));
        // The length pins the stub file, so the byte comparison below is made against the expected
        // episode.
        assertEquals(24044, episode1.length);
        assertArrayEquals(episode1, Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", text(episode, R.id.status_text));

        // The same press then plays the episode from the cache.
        host.advance(200);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isCachedNow());
        assertEquals("Playing", text(episode, R.id.status_text));
        // The finished download leaves the foreground, and a request for the cached file doesn't
        // bring the service back into it.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asking for a file that is already cached still returns true, but leaves the service out
        // of the foreground.
        assertTrue(cache.startDownload(EPISODE1, false));
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        firstRow().createContextMenu(menu);
        MenuItem delete = null;
        // The menu's items are searched by title; if several were titled Delete, the last one
        // would be used.
        for (int i = 0; i < menu.size(); i++) {
            if ("Delete".contentEquals(menu.getItem(i).getTitle())) {
                delete = menu.getItem(i);
            }
        }
        assertNotNull("the row offers Delete", delete);
        // The selection is handed to the list as the framework would hand it over after a tap.
        assertTrue(list.onContextItemSelected(delete));
        host.until("the file is deleted", () -> !file.exists());
        assertFalse(cache.isReady(EPISODE1));
    }

    @Test
    public void aDownloadWhileAnotherEpisodePlaysKeepsThisEpisodesPosition() throws Exception {
        downloadMode();
        launchList();
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        startSecondEpisode(service);
        Podcast18871_Episode episode = tapFirstRow();
        episode.findViewById(R.id.play).performClick();
        host.until("the download", () -> cache.isReady(EPISODE1));
        // The download of episode 1 must not take the playing episode's position; its progress
        // stays 0.
        assertEquals(0, cache.getProgress(EPISODE1));
    }

    @Test
    public void anotherPlaylistMovingOnLeavesTheShownEpisode() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Other/playlist", "Other");
        expander.setTracks(new String[] { FeedServer.BASE + "feed.xml" }, new String[] { "" }, new String[] { "" },
                new String[] { "PODCAST" });
        // The other playlist, whose only track is the feed, becomes the player's before any screen
        // opens.
        AudioService.setPlaylist(expander.expand());
        AudioService service = host.service(AudioService.class);
        startSecondEpisode(service);

        Podcast18871_Episode episode = openFirstEpisode();
        // Opening the episode screen does not replace the player's playlist.
        assertEquals("Other/playlist", AudioService.getPlaylist().id);
        // One media duration (3000 ms) ends the second episode, so the player moves to index 2
        // while the screen still shows episode 1.
        host.advance(Host.MEDIA_DURATION_MS);
        assertEquals(2, service.currentTrackIndex);
        assertEquals("Episode 1: A", text(episode, R.id.title_text));
    }

    /** The player streams the second episode of its playlist, as a notification's play does. */
    private void startSecondEpisode(AudioService service) throws Exception {
        // The pending intent is sent as a notification would send it; Host then delivers the start
        // it causes.
        Podcast18871.createPlayPendingIntent(host.app, null, 1, null, 1).send();
        host.settle();
        host.advance(1200);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void aFailedDownloadShowsTheError() {
        // Only episode1.wav answers 404 with an HTML body; the feed itself is still served.
        FeedServer.fail("episode1.wav", 404);
        downloadMode();
        Podcast18871_Episode episode = openFirstEpisode();
        AudioCacheService cache = host.service(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        host.until("the error", () -> cache.getStatus(EPISODE1) == CacheState.ERROR);
        host.settle();
        // The shown status text is the failure message, so a failing run shows what was displayed.
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Error"));
        assertFalse(cache.isReady(EPISODE1));
    }
}
