package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        FeedServer.stop();
    }

    private Podcast18871 launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Podcast18871.class.getName());
        ActivityController<Podcast18871> controller = Robolectric.buildActivity(Podcast18871.class, launcher).setup();
        Podcast18871 activity = controller.get();
        host.until("the episodes", () -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 3);
        return activity;
    }

    @Test
    public void startListsTheFeedsEpisodesAndSavesThePlaylist() {
        Podcast18871 activity = launch();
        AudioListAdapter adapter = (AudioListAdapter) activity.recyclerView.getAdapter();
        assertEquals("Episode 1: A", adapter.getItem(0).title);
        assertEquals("http://localhost:8071/episode3.wav", adapter.getItem(2).uri);
        File saved = host.app.getFileStreamPath("Podcast18871_playlist.json");
        host.until("the playlist file", saved::exists);
        assertEquals(PlaylistStatus.SAVED, Podcast18871_PlaylistManager.getStoredStatus(host.app));
    }
}
