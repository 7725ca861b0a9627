/*
 * Builds a RecyclerView of track titles, listens for the playlist manager's local broadcasts and
 * starts the cache service and the load of the playlist file. When the load reports no playlist,
 * it asks the manager to build the demo playlist from array resources; loaded or expanded
 * playlists fill the list. A tap shows a progress dialog, starts a 30 second timeout and searches
 * for the title. SearchCallback, TrackInfoListener and the Runnables then fill the info fields on
 * this activity and end in the info dialog or an error toast; these shared fields are the only
 * state they pass between them.
 */
package com.mirono.arisha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a column grid, and the track info of a tapped track.
 */
public class Audioplayer_1598186437_0f9a346abb extends Activity {

    /**
     * The playlist file in the app's files folder.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * How long a track info lookup may take before the error toast is shown.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 30000;

    /**
     * Track info of the last tapped track, shown by dialog 2 once infoReady is set.
     */
    String trackInfoError;
    /**
     * Title of the info dialog; the other info fields reach the dialog as infoText through
     * buildInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    /**
     * Checked by onCreateDialog: while false, id 2 gets no info dialog.
     */
    boolean infoReady;
    private String infoText;

    /**
     * Made with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * The pending timeout of the latest lookup; cancelTrackInfoTimeout removes only this one.
     */
    private Runnable trackInfoTimeout;
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notLoaded = Audioplayer_1598186437_0f9a346abb_PlaylistManager.getActionPrefix()
                    + "broadcast.PLAYLIST_NOT_LOADED";
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and show the loaded
            // playlist's tracks.
            if (notLoaded.equals(intent.getAction())) {
                expandDemoPlaylist();
            } else {
                // The adapter keeps this list itself, not a copy.
                adapter.setTracks(Audioplayer_1598186437_0f9a346abb_PlaylistManager.getLoadedPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        String prefix = Audioplayer_1598186437_0f9a346abb_PlaylistManager.getActionPrefix();
        // The receiver is registered before the services start, so their first broadcasts are not
        // missed.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Lets broadcasts that carry the default category match; broadcasts with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The cache service is started first, then the playlist load, whose result comes back
        // through playlistReceiver.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        startService(Audioplayer_1598186437_0f9a346abb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * Builds the demo playlist from the array resources and saves it to the playlist file.
     */
    private void expandDemoPlaylist() {
        // An empty demo playlist is set as the loaded one before the expand request goes out.
        Audioplayer_1598186437_0f9a346abb_PlaylistManager.setLoadedPlaylist(new Playlist("demo"));
        Intent intent = new Intent(Audioplayer_1598186437_0f9a346abb_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1598186437_0f9a346abb_PlaylistManager.class);
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.FILES_RES_ID", R.array.extra_music_files);
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.TITLES_RES_ID", R.array.extra_music_titles);
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.extra_music_descriptions);
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILE, the same file onCreate
        // loads.
        intent.putExtra("com.mirono.arisha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Looks the tapped track up on Last.fm, with dialog 3 shown meanwhile.
     */
    void showTrackInfo(AudioItem item) {
        // Both are reset so that an error or info left from an earlier tap is not reused.
        trackInfoError = null;
        infoReady = false;
        showDialog(3);
        trackInfoTimeout = new ShowTrackInfoError(this);
        // If nothing cancels it within 30 seconds, ShowTrackInfoError drops the progress dialog
        // and shows the toast.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The API url and key come from preferences, with string resources as defaults.
        LastFmClient client = new LastFmClient(prefs.getString("lastfm_api_url", getString(R.string.lastfm_api_url)),
                prefs.getString("lastfm_api_key", getString(R.string.lastfm_api_key)));
        client.searchTrack(item.title, new SearchCallback(this, item));
    }

    /**
     * A search ended: with a match its track info is fetched; without one, the error toast or the
     * dialog with the item's own info follows.
     */
    static void onSearchResult(Audioplayer_1598186437_0f9a346abb activity, AudioItem item, LastFmUpdater updater) {
        if (updater != null) {
            updater.getTrackInfo(new TrackInfoListener(activity, item));
        } else {
            cancelTrackInfoTimeout(activity);
            // Posted so the dialog work runs on the main thread; trackInfoError, kept by
            // SearchCallback.onStatus for status -3 or -1, picks the toast over the item's own
            // info.
            activity.handler.post(activity.trackInfoError != null ? new ShowTrackInfoError(activity)
                    : new ShowItemInfo(activity, item));
        }
    }

    /**
     * Builds the info dialog's text from the info fields.
     */
    static void buildInfoText(Audioplayer_1598186437_0f9a346abb activity) {
        // Fills the track_info string with artist, album, genre, comment and file name, in that
        // order.
        activity.infoText = activity.getString(R.string.track_info, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoFileName);
    }

    /**
     * Cancels the pending lookup timeout.
     */
    static void cancelTrackInfoTimeout(Audioplayer_1598186437_0f9a346abb activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Drops the old info dialog, so that showDialog(2) builds it from the new info.
     */
    static void removeInfoDialog(Audioplayer_1598186437_0f9a346abb activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Without infoReady, id 2 falls through to super, so no dialog is built from stale fields.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            // The progress dialog for id 3; every outcome removes it with removeDialog(3).
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows each track's title; a tap shows its track info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> tracks) {
            // Keeps the given list itself; the view refreshes here through notifyDataSetChanged.
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(16, 16, 16, 16);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set on every bind, since a recycled view may now show a different
            // track.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Hands a finished search on, and keeps the error message of a failed one.
     */
    static final class SearchCallback implements LastFmClient.Callback {
        final Audioplayer_1598186437_0f9a346abb activity;
        final AudioItem item;

        SearchCallback(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
            this.activity = audioPlayer;
            this.item = audioItem;
        }

        @Override
        public final void onResult(LastFmUpdater lastFmUpdater) {
            // Passes the finished lookup on together with the item it was started for.
            onSearchResult(this.activity, this.item, lastFmUpdater);
        }

        /**
         * Status codes -3 and -1 keep the error message on the activity. All other codes are ignored.
         */
        @Override
        public final void onStatus(String error, int status) {
            switch (status) {
                case -3:
                case -1:
                    // Kept for onSearchResult, which reads it when the search ends without an
                    // updater.
                    this.activity.trackInfoError = error;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Shows the info dialog with the track info found, or with the item's own info without it.
     */
    static final class TrackInfoListener implements WebServiceTrackListener {
        final Audioplayer_1598186437_0f9a346abb activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
            this.activity = audioPlayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(WebServiceTrack webServiceTrack) {
            // The progress dialog and the pending timeout go first, so the timeout no longer fires
            // after the result.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null track still gives a dialog, with empty artist, album and genre.
            if (webServiceTrack != null) {
                this.activity.infoArtist = webServiceTrack.artist;
                this.activity.infoAlbum = webServiceTrack.album;
                this.activity.infoGenre = webServiceTrack.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoFileName = this.item.fileName;
            // The text is built before showDialog, since onCreateDialog reads infoText.
            buildInfoText(this.activity);
            // Set before showDialog so the dialog finds the info ready.
            this.activity.infoReady = true;
            removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with the item's own info, when the search found no match.
     */
    static final class ShowItemInfo implements Runnable {
        final Audioplayer_1598186437_0f9a346abb activity;
        final AudioItem item;

        ShowItemInfo(Audioplayer_1598186437_0f9a346abb audioPlayer, AudioItem audioItem) {
            this.activity = audioPlayer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            removeInfoDialog(this.activity);
            // Same fields as TrackInfoListener with no track: only title and file name are filled.
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoFileName = this.item.fileName;
            buildInfoText(this.activity);
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the error toast when the lookup failed or took too long.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1598186437_0f9a346abb activity;

        ShowTrackInfoError(Audioplayer_1598186437_0f9a346abb audioPlayer) {
            this.activity = audioPlayer;
        }

        @Override
        public final void run() {
            // Only ends the progress dialog; the info fields and infoReady are left untouched.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
