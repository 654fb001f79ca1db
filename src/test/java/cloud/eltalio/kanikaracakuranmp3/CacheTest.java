package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URI = "http://localhost:8071/episode2.wav";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** What the screens do when they bind the cache service (onStart / onServiceConnected). */
    private AudioCacheService openCache() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentCache("audio_cache.dat");
        service.mergeCacheFile("Podcast18871_cache.dat");
        return service;
    }

    @Test
    public void savedIndexKeepsTheResumePositionForTheNextProcess() {
        AudioCacheService service = openCache();
        host.settle();
        service.setProgressAndStatus(URI, 42000, CacheItem.CacheState.PAUSED);

        // The screens' onStop.
        AudioCacheService.requestSave(host.app, service);
        File index = host.app.getFileStreamPath("audio_cache.dat");
        host.until("the saved cache index", index::exists);
        host.settle();

        // The process ends; the next one starts with an empty registry and a new service.
        service.onDestroy();
        host = new Host();
        AudioCacheService next = openCache();
        assertNotSame(service, next);
        host.until("the loaded cache index", () -> next.hasItem(URI));

        assertEquals(42000, next.getProgress(URI));
        assertEquals(CacheItem.CacheState.PAUSED, next.getStatus(URI));
    }

    @Test
    public void podcastCacheFileIsMergedIntoTheIndexAndDeleted() throws Exception {
        // An index left by an earlier version of the app, in the app's own format.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgressAndStatus(URI, 7000, CacheItem.CacheState.STOPPED);
        File podcastFile = host.app.getFileStreamPath("Podcast18871_cache.dat");
        old.write(podcastFile);
        assertTrue(podcastFile.exists());

        AudioCacheService service = openCache();
        host.until("the merged entry and the deleted file",
                () -> service.hasItem(URI) && !podcastFile.exists());

        assertEquals(7000, service.getProgress(URI));
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus(URI));
        // The merged entry now belongs to the current index: it is saved there.
        AudioCacheService.requestSave(host.app, service);
        File index = host.app.getFileStreamPath("audio_cache.dat");
        host.until("the saved cache index", index::exists);
        assertEquals(7000, AudioCacheMap.read(index, 16).getProgress(URI));
        assertFalse(podcastFile.exists());
    }
}
