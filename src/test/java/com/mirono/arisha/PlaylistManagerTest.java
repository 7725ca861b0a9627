/*
 * Runs both playlist managers through the same scenarios. The Manager record of lambdas hides the
 * differently named statics of the two classes, so each test body loops over the list once per
 * manager. Every step starts an intent, lets the ServiceHost deliver it and drain the queued work,
 * and then checks the broadcasts in a Broadcasts log made before the start. Within one loop the
 * steps depend on their order, because later steps reuse or overwrite the file and the loaded
 * playlist that earlier steps left.
 */
package com.mirono.arisha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Load, expand, save, cancel and the status queries on both managers: the 437 one and the 435 one,
 * which must keep working.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers share this prefix for extra keys, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.mirono.arisha.PlaylistManager.extra.";

    /**
     * Adapts the two manager classes to one shape: getActionPrefix and getPrefix become prefix,
     * and getLoadedPlaylist and getCurrentPlaylist become loaded.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Builds a load intent for a file name through the manager's own createLoadIntent; the
         * other actions are built by intent() below.
         */
        final Function<String, Intent> load;
        final Supplier<Playlist> loaded;
        final Consumer<Playlist> setLoaded;

        Manager(Class<? extends IntentService> type, String prefix, Function<String, Intent> load,
                Supplier<Playlist> loaded, Consumer<Playlist> setLoaded) {
            this.type = type;
            this.prefix = prefix;
            this.load = load;
            this.loaded = loaded;
            this.setLoaded = setLoaded;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It is made with each test instance and before any log, since its constructor drops the
     * LocalBroadcastManager that earlier receivers were registered on.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * The lambdas capture app, which is set first because field initializers run in order.
     */
    private final List<Manager> managers = Arrays.asList(
            new Manager(Audioplayer_1598186437_0f9a346abb_PlaylistManager.class,
                    Audioplayer_1598186437_0f9a346abb_PlaylistManager.getActionPrefix(),
                    file -> Audioplayer_1598186437_0f9a346abb_PlaylistManager.createLoadIntent(app, file),
                    Audioplayer_1598186437_0f9a346abb_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1598186437_0f9a346abb_PlaylistManager::setLoadedPlaylist),
            new Manager(Audioplayer_1598186435_e62146b915_PlaylistManager.class,
                    Audioplayer_1598186435_e62146b915_PlaylistManager.getPrefix(),
                    file -> Audioplayer_1598186435_e62146b915_PlaylistManager.createLoadIntent(app, file),
                    Audioplayer_1598186435_e62146b915_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598186435_e62146b915_PlaylistManager::setCurrentPlaylist));

    /** Runs the intent and returns the manager's broadcasts. */
    private Broadcasts run(Manager manager, Intent intent) throws Exception {
        // The log is made before startService, so no broadcast of this run can come before it.
        Broadcasts log = new Broadcasts(manager.prefix + "broadcast.PLAYLIST_LOADED",
                manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                manager.prefix + "broadcast.PLAYLIST_SAVED", manager.prefix + "broadcast.ERROR");
        app.startService(intent);
        // Returns only once the started intent has been delivered and the workers, AsyncTasks and
        // main looper are idle, so the log holds all of this run's broadcasts.
        host.run();
        return log;
    }

    private Intent intent(Manager manager, String action, String fileName) {
        // ServiceHost uses the explicit component (app, manager.type) to find the class. The
        // action is the prefix plus "action." plus, for example, EXPAND. The file name may be
        // null, as it is for CANCEL.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Checks the action of the first broadcast and the status that it carries, and returns it. */
    private static Intent first(Manager manager, Broadcasts log, String broadcast, String status) {
        // Only the first broadcast is checked, and a run that sent none fails here.
        Intent intent = log.intents.get(0);
        assertEquals(manager.prefix + "broadcast." + broadcast, intent.getAction());
        // A null status asserts that success broadcasts carry no STATUS extra.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        return intent;
    }

    /**
     * Builds a new playlist on each call, with one track and one property, so the tests can check
     * that both survive a load, an expand or a save.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("saved");
        playlist.tracks.add(new AudioItem("a.mp3", "A", "first", "music"));
        playlist.properties.put("shuffle", "true");
        return playlist;
    }

    private Playlist readFile(String fileName) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, fileName);
        return file.getPlaylist(app);
    }

    @Test
    public void loadsFreshFilesOnly() throws Exception {
        for (Manager manager : managers) {
            // The file is rewritten for each manager, because the previous loop left it backdated
            // and overwritten with text that is not a playlist.
            new Playlist.PlaylistFile(playlist()).save(app, "saved.json");
            Broadcasts log = run(manager, manager.load.apply("saved.json"));
            assertEquals("saved", first(manager, log, "PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("A", manager.loaded.get().tracks.get(0).title);
            assertEquals("true", manager.loaded.get().properties.get("shuffle"));
            // The loaded playlist must be the same object that AudioService holds.
            assertSame(manager.loaded.get(), AudioService.playlist);

            // Backdating the file by 60 000 ms makes a maximum age of 30 000 ms too short, which
            // gives STALE, while 120 000 ms still gives a load.
            app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 60000);
            log = run(manager, manager.load.apply("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 30000L));
            first(manager, log, "PLAYLIST_NOT_LOADED", "STALE");
            log = run(manager, manager.load.apply("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 120000L));
            first(manager, log, "PLAYLIST_LOADED", null);
            // Unparseable content fails with the status LOADING, and a missing file fails with
            // NOT_FOUND; both come as PLAYLIST_NOT_LOADED.
            Files.write(app.getFileStreamPath("saved.json").toPath(), "no playlist".getBytes());
            first(manager, run(manager, manager.load.apply("saved.json")), "PLAYLIST_NOT_LOADED", "LOADING");
            first(manager, run(manager, manager.load.apply("missing.json")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            // An empty file name gives an ERROR broadcast with ERROR_LOADING instead of
            // PLAYLIST_NOT_LOADED.
            log = run(manager, manager.load.apply(""));
            first(manager, log, "ERROR", "ERROR_LOADING");
        }
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() throws Exception {
        for (Manager manager : managers) {
            manager.setLoaded.accept(playlist());
            // Expands from four resource arrays and saves in the same run, so EXPANDED and then
            // SAVED must be the only broadcasts, in that order.
            Broadcasts log = run(manager, intent(manager, "EXPAND", "expanded.json")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.extra_music_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.extra_music_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.extra_music_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(Arrays.asList(manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix + "broadcast.PLAYLIST_SAVED"), log.actions());
            Playlist expanded = manager.loaded.get();
            // One track comes from playlist() and three are added, giving four; index 2 is the
            // second added track.
            assertEquals(4, expanded.tracks.size());
            assertSame(expanded, AudioService.playlist);
            assertEquals("Clair de Lune", expanded.tracks.get(2).title);
            assertEquals("true", expanded.properties.get("shuffle"));
            // Reading the file back shows that the save wrote the expanded list, not the one that
            // was loaded before.
            assertEquals("clair_de_lune.mp3", readFile("expanded.json").tracks.get(2).fileName);

            // With no loaded playlist, and here with no resource extras either, EXPAND reports
            // ERROR_EXPANDING.
            manager.setLoaded.accept(null);
            log = run(manager, intent(manager, "EXPAND", "expanded.json"));
            first(manager, log, "ERROR", "ERROR_EXPANDING");
        }
    }

    @Test
    public void expanderReadsEntriesMissingFromShorterArraysAsEmpty() {
        // The arrays differ in length: two files, one title, no descriptions and two types. So
        // c.mp3 at index 2 gets an empty title but type "y", and b.mp3 at index 1 gets an empty
        // description.
        Playlist expanded = new Playlist.PlaylistExpander("id", playlist().tracks)
                .addTracks(new String[] {"b.mp3", "c.mp3"}, new String[] {"B"}, new String[0], new String[] {"x", "y"})
                .expand();
        assertEquals("A", expanded.tracks.get(0).title);
        assertEquals("", expanded.tracks.get(2).title);
        assertEquals("", expanded.tracks.get(1).description);
        assertEquals("y", expanded.tracks.get(2).type);
    }

    @Test
    public void savesTheLoadedPlaylist() throws Exception {
        for (Manager manager : managers) {
            manager.setLoaded.accept(playlist());
            // The class's simple name is the file name, so the two managers write different files.
            Broadcasts log = run(manager, intent(manager, "SAVE", manager.type.getSimpleName()));
            first(manager, log, "PLAYLIST_SAVED", null);
            assertEquals("A", readFile(manager.type.getSimpleName()).tracks.get(0).title);

            // An empty file name makes SAVE report ERROR_SAVING.
            log = run(manager, intent(manager, "SAVE", ""));
            first(manager, log, "ERROR", "ERROR_SAVING");
        }
    }

    @Test
    public void cancelReachesAQueuedLoadAndTheStatusQueriesFollow() throws Exception {
        for (Manager manager : managers) {
            new Playlist.PlaylistFile(playlist()).save(app, "saved.json");
            // The paused worker keeps the load queued. The load is only recorded by startService,
            // and run() then delivers it along with CANCEL, so the cancel reaches a load that has
            // not run yet.
            shadowOf(host.worker(manager.type)).pause();
            app.startService(manager.load.apply("saved.json"));
            Broadcasts log = run(manager, intent(manager, "CANCEL", null));
            first(manager, log, "ERROR", "CANCELLED_LOADING");
        }
        // After both loops each manager's stored status is CANCELLED_LOADING, so neither busy
        // check is true.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1598186437_0f9a346abb_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1598186437_0f9a346abb_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1598186435_e62146b915_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1598186435_e62146b915_PlaylistManager.isSavingOrExpanding(app));
        // Writing EXPANDING straight into each manager's preference file under STATUS shows that
        // the status queries read from there, and that every combined check counts expanding as
        // busy.
        for (String prefs : new String[] {"com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager",
                "com.mirono.arisha.Audioplayer_1598186435_e62146b915.PlaylistManager"}) {
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        }
        assertTrue(Audioplayer_1598186437_0f9a346abb_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1598186437_0f9a346abb_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(Audioplayer_1598186435_e62146b915_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1598186435_e62146b915_PlaylistManager.isLoadingOrExpanding(app));
    }
}
