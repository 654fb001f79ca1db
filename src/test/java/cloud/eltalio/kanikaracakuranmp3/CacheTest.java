/*
 * Checks that the cache service's index of resume positions and states survives a new process,
 * that a change made while a save is finishing is not lost, and that a second cache file is merged
 * into the current index and then deleted. Each test opens the cache as the screens do, changes an
 * entry, asks for a save through requestSave, and reads the result back through a new service or
 * AudioCacheMap.read. Host runs the started services and the main looper. Building a new Host
 * clears the services' static cacheMaps, so the test can act as if the process had restarted.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String URI = "http://localhost:8071/episode2.wav";

    private Host host;

    @Before
    public void setUp() {
        // A fresh Host per test resets the app's static state, so no test sees another test's
        // cache registry.
        host = new Host();
    }

    /** What the screens do when they bind the cache service (onStart / onServiceConnected). */
    private AudioCacheService openCache() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // The current index is named before the merge, because the merge test expects the merged
        // entry to be saved into audio_cache.dat.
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
        // The save runs in a started service that Host delivers inside until; the file appearing
        // marks the finished write.
        host.until("the saved cache index", index::exists);
        host.settle();

        // The process ends; the next one starts with an empty registry and a new service.
        service.onDestroy();
        host = new Host();
        AudioCacheService next = openCache();
        // The reset of cacheMaps in the new Host must yield a different service instance, or the
        // check below would read memory instead of the file.
        assertNotSame(service, next);
        // The test waits for the entry to show up instead of assuming the index is loaded as soon
        // as openCache returns.
        host.until("the loaded cache index", () -> next.hasItem(URI));

        assertEquals(42000, next.getProgress(URI));
        assertEquals(CacheItem.CacheState.PAUSED, next.getStatus(URI));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsBeingSavedIsSavedNext() throws Exception {
        AudioCacheService service = openCache();
        host.settle();
        service.setProgressAndStatus(URI, 1000, CacheItem.CacheState.PAUSED);
        AudioCacheService.requestSave(host.app, service);
        host.settle();

        // The next save: the saver writes the index, and the status changes before its SAVED
        // reaches the cache service.
        service.setProgressAndStatus(URI, 2000, CacheItem.CacheState.STOPPED);
        AudioCacheService.requestSave(host.app, service);
        // Only the looper is idled here, not Host, so the start is recorded but not delivered; the
        // test takes the saver's intent itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // The saver is built and started directly, outside Host, so the test decides when its
        // reply is handled.
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        // Polls for at most 2000 × 10 ms = 20 s until the saver has posted a message to the main
        // looper, which is then still unhandled.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        service.setProgressAndStatus(URI, 3000, CacheItem.CacheState.PAUSED);
        // The saver's reply is handled only now, after the 3000 change.
        shadowOf(Looper.getMainLooper()).idle();

        AudioCacheService.requestSave(host.app, service);
        host.settle();
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat"), 16);
        // The file must hold 3000 and not 2000: the change made between the write and its reply is
        // written by the next save.
        assertEquals(3000, saved.getProgress(URI));
        assertEquals(CacheItem.CacheState.PAUSED, saved.getStatus(URI));
    }

    @Test
    public void podcastCacheFileIsMergedIntoTheIndexAndDeleted() throws Exception {
        // An index left by an earlier version of the app, in the app's own format.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgressAndStatus(URI, 7000, CacheItem.CacheState.STOPPED);
        File podcastFile = host.app.getFileStreamPath("Podcast18871_cache.dat");
        // The file is written in AudioCacheMap's own format, so the merge reads it like any index.
        old.write(podcastFile);
        assertTrue(podcastFile.exists());

        AudioCacheService service = openCache();
        // Both conditions are needed, because the entry may be visible before the old file is
        // removed.
        host.until("the merged entry and the deleted file",
                () -> service.hasItem(URI) && !podcastFile.exists());

        assertEquals(7000, service.getProgress(URI));
        assertEquals(CacheItem.CacheState.STOPPED, service.getStatus(URI));
        // The merged entry now belongs to the current index: it is saved there.
        AudioCacheService.requestSave(host.app, service);
        File index = host.app.getFileStreamPath("audio_cache.dat");
        host.until("the saved cache index", index::exists);
        assertEquals(7000, AudioCacheMap.read(index, 16).getProgress(URI));
        // Saving the current index does not bring the merged file back.
        assertFalse(podcastFile.exists());
    }
}
