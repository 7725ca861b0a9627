/*
 * Exercises AudioCacheService under Robolectric. StubServer serves files from a temporary folder,
 * ServiceHost creates the services and their workers, Broadcasts records the listed local
 * broadcasts, and the CacheApi taken from the service binder is called directly. Each test starts
 * work with an intent or a binder call, calls host.run() to let it finish, and then checks the
 * status broadcasts, cache items and files on disk. setUp creates a song and an HTML page to
 * download.
 */
package com.mirono.arisha;

import static com.mirono.arisha.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled with the same byte in setUp, so a downloaded copy can be compared byte for byte.
     */
    private static final byte[] SONG = new byte[200000];

    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Registered when the test object is built, before any service starts, so no listed broadcast
     * is missed.
     */
    private final Broadcasts log = new Broadcasts(BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_SAVED,
            BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_DELETED,
            BROADCAST_ALREADY_IN_CACHE, BROADCAST_STATUS_CHANGE);
    private StubServer server;
    private CacheApi cache;
    private String song;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        Files.write(music.newFile("song.mp3").toPath(), SONG);
        Files.write(music.newFile("page.html").toPath(), "<html></html>".getBytes());
        server = new StubServer(music.getRoot());
        song = server.url("/song.mp3");
        cache = bind();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private CacheApi bind() {
        // onBind returns a ServiceBinder, and its service is used through the CacheApi type;
        // binding again after a stop gives the new service instance.
        return ((ServiceBinder<AudioCacheService>) host.get(AudioCacheService.class).onBind(new Intent())).getService();
    }

    private void start(String action, String fromUri) throws Exception {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, fromUri));
        host.run();
    }

    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : log.intents) {
            // Only status broadcasts whose EXTRA_FILE is this uri count, in the order they were
            // sent.
            if (intent.getAction().equals(BROADCAST_STATUS_CHANGE) && uri.equals(intent.getStringExtra(EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsThenFindsItInTheCacheAndRefusesHtml() throws Exception {
        start(ACTION_DOWNLOAD, song);
        // A fresh download passes through exactly these three statuses.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(song));
        assertEquals(song, log.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(song)).toPath()));
        assertTrue(cache.isCached(song));

        // A second download of a cached uri only reports it as already cached and stops the
        // foreground state.
        start(ACTION_DOWNLOAD, song);
        assertEquals(song, log.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        assertTrue(shadowOf(host.get(AudioCacheService.class)).isForegroundStopped());

        String page = server.url("/page.html");
        // An HTML page is refused: an error broadcast, status ERROR, and no file left at its path.
        start(ACTION_DOWNLOAD, page);
        assertNotNull(log.last(BROADCAST_ERROR));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getPath(page)).exists());

        String missing = server.url("/missing.mp3");
        start(ACTION_DOWNLOAD, missing);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertFalse(cache.isCached(missing));
    }

    @Test
    public void cancelReachesAQueuedDownload() throws Exception {
        // Pausing the downloader's worker keeps the download QUEUED, so the cancel arrives before
        // any bytes are written; neither the file nor its ".part" file may remain.
        shadowOf(host.worker(FileDownloader.class)).pause();
        assertTrue(cache.startDownload(song));
        cache.cancelDownload(song);
        host.run();
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statusChanges(song));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(song).status);
        assertFalse(new File(cache.getPath(song)).exists());
        assertFalse(new File(cache.getPath(song) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        start(ACTION_DOWNLOAD, song);
        File file = new File(cache.getPath(song));
        start(ACTION_DELETE, song);
        assertFalse(file.exists());
        assertEquals(song, log.last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(cache.isCached(song));
    }

    @Test
    public void savedCacheFileLoadsInAFreshService() throws Exception {
        cache.useCacheFile("saved.json");
        cache.setCached(song, true);
        cache.setDuration(song, 215);
        // Runs the binder changes through before the save starts, so the save contains them.
        host.run();
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.run();
        assertEquals("saved.json", log.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        host.stop(AudioCacheService.class);
        // With the service stopped and null put for this file name, the duration and cached flag
        // checked after the rebind must come from the saved file, which the BROADCAST_LOADED check
        // confirms.
        AudioCacheService.putMap("saved.json", null);
        log.intents.clear();
        cache = bind();
        cache.useCacheFile("saved.json");
        host.run();
        assertEquals("saved.json", log.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(cache.isCached(song));
        assertEquals(215, cache.getItem(song).duration);
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() throws Exception {
        cache.useCacheFile("late.json");
        host.run();
        // Drives the first save by hand: the service's start command starts AudioCacheSaver, that
        // intent is taken from the started-services queue and delivered, and idle runs the saver's
        // worker to its end.
        host.get(AudioCacheService.class).onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 0);
        host.get(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        shadowOf(host.worker(AudioCacheSaver.class)).idle();
        Thread.sleep(10); // the change comes in a later millisecond than the save's start
        cache.setCached(song, true);
        cache.setStatus(song, CacheItem.Status.DOWNLOADED);
        // Although only-if-changed is set, this save must still write, because the change comes
        // later than the previous save.
        app.startService(new Intent(ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.run();
        // A separate map loaded from the file shows what is on disk, not what the service holds.
        AudioCacheMap saved = new AudioCacheMap(DEFAULT_CACHE_SIZE, null);
        saved.load(app, "late.json");
        assertTrue(saved.isCached(song));
    }

    @Test
    public void switchesCacheFilesAndMergesOneIn() throws Exception {
        cache.setCached("default", true);
        cache.useCacheFile("switch_a.json");
        // Items set before the first useCacheFile stay in the map that file starts with.
        assertTrue(cache.isCached("default"));
        cache.setCached("a", true);
        cache.useCacheFile("switch_b.json");
        // Switching files writes the old one out and starts the new map without the old file's
        // items.
        host.run();
        assertTrue(app.getFileStreamPath("switch_a.json").exists());
        assertFalse(cache.hasItem("a"));

        cache.setCached("b", true);
        // This status is set under file b; after switching back, the cached flag from
        // switch_a.json still holds for "a".
        cache.setStatus("a", CacheItem.Status.QUEUED);
        cache.useCacheFile("switch_a.json");
        host.run();
        assertTrue(cache.isCached("a"));
        assertFalse(cache.hasItem("b"));

        cache.setStatus("b", CacheItem.Status.QUEUED);
        // A merge brings the other file's cached items into the current map and deletes that file;
        // a second merge of the now missing file starts no service.
        cache.mergeCache("switch_b.json");
        host.run();
        assertTrue(cache.isCached("b"));
        assertTrue(cache.isCached("a"));
        assertFalse(app.getFileStreamPath("switch_b.json").exists());
        cache.mergeCache("switch_b.json");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadOfALeftCacheFileIsRecordedThere() throws Exception {
        cache.useCacheFile("left_a.json");
        host.run();
        // The download is still running when the map switches to left_b, and its result goes to
        // left_a.json, the file it began under, while the DOWNLOADED broadcast is still sent.
        cache.startDownload(song);
        cache.useCacheFile("left_b.json");
        host.run();
        AudioCacheMap left = new AudioCacheMap(DEFAULT_CACHE_SIZE, null);
        left.load(app, "left_a.json");
        assertTrue(left.isCached(song));
        assertTrue(new File(left.getPath(song)).exists());
        assertFalse(cache.hasItem(song));
        assertEquals(song, log.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void eldestEntryIsDroppedPastTheMapSize() throws Exception {
        start(ACTION_DOWNLOAD, song);
        File file = new File(cache.getPath(song));
        // DEFAULT_CACHE_SIZE new entries on top of the song leave the map one over its size, so
        // only the eldest entry, the song, is dropped: its file is deleted and a DELETED broadcast
        // is sent, while uri0 stays.
        for (int i = 0; i < DEFAULT_CACHE_SIZE; i++) {
            cache.setStatus("uri" + i, CacheItem.Status.QUEUED);
        }
        host.run();
        assertFalse(cache.hasItem(song));
        assertFalse(file.exists());
        assertEquals(song, log.last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(cache.hasItem("uri0"));
    }

    @Test
    public void urisWithOneFileNameGetDistinctPaths() {
        AudioCacheMap map = new AudioCacheMap(DEFAULT_CACHE_SIZE, null);
        // createPath gives the same path for the same uri each time, and a different one for
        // another uri that ends in the same file name.
        map.setPath(song, map.createPath(song));
        assertEquals(map.getPath(song), map.createPath(song));
        assertNotEquals(map.getPath(song), map.createPath(server.url("/other/song.mp3")));
    }

    @Test
    public void binderSettersShowInTheItem() throws Exception {
        cache.setStatus(song, CacheItem.Status.DOWNLOADING);
        cache.setDuration(song, 215);
        // setStatusAt sets the index and the status together; the duration change adds no status
        // broadcast, hence only two entries.
        cache.setStatusAt(song, 3, CacheItem.Status.READY);
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "READY"), statusChanges(song));
        CacheItem item = cache.getItem(song);
        assertEquals(215, item.duration);
        assertEquals(3, item.index);
        assertEquals(CacheItem.Status.READY, item.status);
    }
}
