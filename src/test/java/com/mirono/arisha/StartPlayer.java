/*
 * Stores the stub server's Last.fm root in the default preferences before launching the activity,
 * so the player reads it from its first start. Then host.run() finishes the services the launch
 * started, and the grid's text views are read back.
 */
package com.mirono.arisha;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

/**
 * The start command, run as mvn -q test -Dtest=StartPlayer: launches the player under Robolectric,
 * with the stub server standing in for Last.fm, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    /** Points the Last.fm setting at the given API root, launches the player and runs its services. */
    static Audioplayer_1598186437_0f9a346abb launch(ServiceHost host, String lastFmApiUrl) throws Exception {
        // The value is committed synchronously, so it is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastfm_api_url", lastFmApiUrl).commit();
        // setup() takes the activity through its start-up lifecycle before it is returned.
        Audioplayer_1598186437_0f9a346abb player =
                Robolectric.buildActivity(Audioplayer_1598186437_0f9a346abb.class).setup().get();
        // Delivers and finishes the services the activity started during setup.
        host.run();
        return player;
    }

    static RecyclerView grid(Activity activity) {
        // Takes the grid to be the first child of the content view, and the cast fails if it is
        // not.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The titles that the grid shows. */
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(activity);
        // Reads only the children the RecyclerView has laid out, not every item of its adapter.
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child is taken to be a TextView.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void start() throws Exception {
        // The music folder is a new empty directory, so every file request to the music host gets
        // a 404.
        StubServer server = new StubServer(Files.createTempDirectory("music").toFile());
        try {
            Activity player = launch(new ServiceHost(), server.url("/2.0/"));
            System.out.println("[" + player.getTitle() + "]");
            for (String title : titles(player)) {
                System.out.println("  " + title);
            }
        } finally {
            // Stopping in finally releases the server even when the launch throws.
            server.stop();
        }
    }
}
