/*
 * Drives the player activity through StartPlayer and ServiceHost. One test checks that the demo
 * playlist is built and saved on the first launch and loaded from its file on the next. The others
 * tap a grid cell and check the track info dialog (id 2) or the failure toast that the Last.fm
 * lookup leads to, with StubServer standing in for the API under "/2.0/". After a tap, host.run()
 * lets the lookup and its callbacks finish.
 */
package com.mirono.arisha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The demo tracks in playlist order, as the grid lists them.
     */
    private static final List<String> DEMO_TITLES = Arrays.asList("Gymnopédie No. 1", "Clair de Lune", "The Entertainer");

    @Rule
    public TemporaryFolder music = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private StubServer server;

    @After
    public void tearDown() {
        // Only the tapTrack overload that creates the server sets this field.
        if (server != null) {
            server.stop();
        }
    }

    /** Launches the player with Last.fm served by the stub, and taps the track at the position. */
    private Audioplayer_1598186437_0f9a346abb tapTrack(int position) throws Exception {
        server = new StubServer(music.getRoot());
        return tapTrack(server.url("/2.0/"), position);
    }

    private Audioplayer_1598186437_0f9a346abb tapTrack(String lastFmApiUrl, int position) throws Exception {
        Audioplayer_1598186437_0f9a346abb player = StartPlayer.launch(host, lastFmApiUrl);
        // Clicks the cell at the adapter position, which starts the Last.fm lookup for that track.
        StartPlayer.grid(player).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
        return player;
    }

    /** The message of the info dialog, which shows the title; no progress dialog is left. */
    private static String infoDialog(Activity player, String title) {
        assertNull(shadowOf(player).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(player).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void buildsSavesAndThenLoadsTheDemoPlaylist() throws Exception {
        // Built before the first launch so it would catch a load broadcast from it.
        Broadcasts log = new Broadcasts(Audioplayer_1598186437_0f9a346abb_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED");
        // The empty API URL is enough because this test never looks a track up.
        assertEquals(DEMO_TITLES, StartPlayer.titles(StartPlayer.launch(host, "")));
        assertTrue(app.getFileStreamPath(Audioplayer_1598186437_0f9a346abb.PLAYLIST_FILE).exists());
        // The first launch builds the playlist and saves it, but broadcasts no load.
        assertTrue(log.intents.isEmpty());

        // Clearing the held playlist makes the second launch load the saved file, which sends
        // exactly one PLAYLIST_LOADED broadcast.
        Audioplayer_1598186437_0f9a346abb_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(DEMO_TITLES, StartPlayer.titles(StartPlayer.launch(host, "")));
        assertEquals(1, log.intents.size());
    }

    @Test
    public void foundTrackShowsItsInfo() throws Exception {
        Audioplayer_1598186437_0f9a346abb player = tapTrack(1);
        // Artist, album and genre come from the stub's track.getInfo answer, and the file name
        // comes from the track.
        assertEquals(player.getString(R.string.track_info, "Claude Debussy", "Suite bergamasque", "Impressionism", "",
                "clair_de_lune.mp3"), infoDialog(player, "Clair de Lune"));
    }

    @Test
    public void unmatchedTrackShowsItsTitleAndFileOnly() throws Exception {
        Audioplayer_1598186437_0f9a346abb player = tapTrack(2);
        // With no match the dialog still opens, with empty artist, album and genre.
        assertEquals(player.getString(R.string.track_info, "", "", "", "", "the_entertainer.mp3"),
                infoDialog(player, "The Entertainer"));
    }

    @Test
    public void lookupErrorShowsAToast() throws Exception {
        int closedPort;
        // Port 0 takes a free port; closing the socket leaves nothing listening there, so the
        // request fails with an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Activity player = tapTrack("http://127.0.0.1:" + closedPort + "/2.0/", 1);
        // That failure goes through onStatus with -1, shows the toast, and leaves neither the
        // progress nor the info dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
        assertNull(shadowOf(player).getDialogById(2));
    }
}
