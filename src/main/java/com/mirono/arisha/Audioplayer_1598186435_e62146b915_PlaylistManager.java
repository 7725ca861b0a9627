/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * result as a local broadcast. The static currentPlaylist is the shared state: a load fills it, an
 * expand reads it and swaps in the bigger playlist, and a save writes it out. Every status change
 * is kept in a field and also committed to private shared preferences, so other components can
 * query it through the static readers without binding. A cancel request is handled on the main
 * thread in onStartCommand, which sets volatile flags and cancels the loader or expander that the
 * worker thread is using.
 */
package com.mirono.arisha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598186435_e62146b915_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile. Saving reuses this field as well, so it holds whichever file
     * job ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Also volatile for the same cross-thread cancel; it stays set after an expand finishes, so
     * later checks may see an old instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Action and broadcast names are built on this prefix, while every extra key uses a separate
     * fixed namespace.
     */
    private static final String PREFIX;
    public static final String ACTION_CANCEL;
    public static final String ACTION_EXPAND;
    public static final String ACTION_LOAD;
    public static final String ACTION_SAVE;
    public static final String BROADCAST_ERROR;
    public static final String BROADCAST_PLAYLIST_EXPANDED;
    public static final String BROADCAST_PLAYLIST_LOADED;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_PLAYLIST_SAVED;
    public static final String EXTRA_DESCRIPTIONS_RES_ID;
    public static final String EXTRA_FILENAME;
    public static final String EXTRA_FILES_RES_ID;
    public static final String EXTRA_MAX_AGE;
    public static final String EXTRA_PLAYLIST_ID;
    public static final String EXTRA_SAVE_AFTER_EXPANDING;
    public static final String EXTRA_STATUS;
    public static final String EXTRA_TITLES_RES_ID;
    public static final String EXTRA_TRACK_TYPES_RES_ID;
    /**
     * Only onStartCommand sets this, and only to true, so once a cancel arrives every later load
     * or expand in this instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status; broadcasts send its name, so it must be set before
     * any broadcast goes out.
     */
    private volatile PlaylistStatus status;
    private static final String LAST_STATUS = "STATUS";
    /**
     * Static so it outlives a single service instance; it is read and written without locking from
     * the worker thread and from callers of the accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted status rather than a live field, so it works from any context even when
     * the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = readStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598186435_e62146b915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static {
        // PREFIX is assigned first because the action and broadcast names that follow concatenate
        // it.
        PREFIX = "com.mirono.arisha.Audioplayer_1598186435_e62146b915.PlaylistManager.";
        ACTION_LOAD = PREFIX + "action.LOAD";
        EXTRA_FILENAME = "com.mirono.arisha.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE = "com.mirono.arisha.PlaylistManager.extra.MAX_AGE_MILLISECS";
        BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        ACTION_EXPAND = PREFIX + "action.EXPAND";
        EXTRA_FILES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.mirono.arisha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.mirono.arisha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        ACTION_SAVE = PREFIX + "action.SAVE";
        BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
        EXTRA_STATUS = "com.mirono.arisha.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.mirono.arisha.PlaylistManager.extra.PLAYLIST_ID";
        ACTION_CANCEL = PREFIX + "action.CANCEL";
    }

    /**
     * The string names the worker thread; status starts as UNKNOWN until the first request sets
     * it.
     */
    public Audioplayer_1598186435_e62146b915_PlaylistManager() {
        super("Audioplayer_1598186435_e62146b915_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is an unknown action.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
                // already true while the request is validated.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // For an empty name the error broadcast still carries the empty string as the file
                // name, because only null is left out by broadcastError.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // On success loadPlaylist has already set FRESH and notified AudioService; on
                // failure it returns null and leaves the reason in status.
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // The result is used only if there was no cancel, the loader was not cancelled and
                // the expander was not cancelled. Otherwise it is reported as CANCELLED_LOADING
                // even when a playlist was read.
                if (!this.cancelled && ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                    // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported an error.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                // On this path a playlist that was read is dropped: currentPlaylist keeps its old
                // value and only an error is broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId;
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;
                // A local snapshot, so a setCurrentPlaylist call from elsewhere during the expand
                // does not change what is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded;
                    playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id, so the
                    // getStringArray call with it would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a name that is not the empty string. A
                    // null name passes this test, and savePlaylist then answers with ERROR_SAVING
                    // and an error broadcast.
                    saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist buildExpandedPlaylist = null;
                    // After this error, control still reaches the checks below with expanded null.
                    // A second error follows: CANCELLED_EXPANDING if an expander left from an
                    // earlier run is cancelled, otherwise ERROR_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel arriving on the main thread can reach
                            // it while addTracks or expand is running.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
                            if (this.expander != null) {
                                String[] extraMusicFiles = resources.getStringArray(filesResId);
                                String[] extraMusicTitles = resources.getStringArray(titlesResId);
                                String[] extraMusicDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Seeded with the current playlist's maps before the resource
                                // arrays are added as tracks.
                                this.expander.properties = playlist.properties;
                                this.expander.options = playlist.options;
                                this.expander.metadata = playlist.metadata;
                                this.expander.defaults = playlist.defaults;
                                // The four arrays are passed in matching order: files, titles,
                                // descriptions, track types. The call chain's result is the new
                                // playlist.
                                buildExpandedPlaylist = this.expander.addTracks(extraMusicFiles, extraMusicTitles, extraMusicDescriptions, trackTypes).expand();
                            }
                        }
                        expanded = buildExpandedPlaylist;
                    } else {
                        expanded = null;
                    }
                    // The cancel check comes first, so a cancel that lands late wins even when
                    // expand returned a playlist, and currentPlaylist is left as it was.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. currentPlaylist switches to it just
                        // below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Swapped in before the broadcast, so receivers that read
                            // currentPlaylist get the expanded one.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save
                        // the persisted status no longer reads EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveAfterExpandingFilename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand; neither a file name
                // nor an id is available for the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the cancel is sent, while the worker thread may
        // still be busy with an earlier request. The cancel intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state field directly; the worker's
                // isCancelled checks after the load then send it down the cancelled path.
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is ready whenever
        // onHandleIntent broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress and it is running or pending;
        // while the status is SAVING a save is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled only while it is running or pending, so a finished one is left
        // untouched.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must use the same preferences name as saveStatus. A missing key gives UNKNOWN, and a
        // stored name that matches no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mirono.arisha.Audioplayer_1598186435_e62146b915.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(LAST_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mirono.arisha.Audioplayer_1598186435_e62146b915.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows and readers see a matching value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(LAST_STATUS, playlistStatus);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends whatever status was last set, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A fresh loader for each load replaces the field, so cancel and onDestroy act on the
        // current job.
        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus playlistStatus;
        try {
            // Taken before loading, so the time the load takes does not count toward the file's
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // If the load was cancelled or failed, this returns null and leaves the status
            // unchanged.
            if (this.loader.isCancelled() || this.loader.hasError()) {
                return null;
            } else {
                long ageMillis = currentTimeMillis - this.loader.timestamp;
                // With the default one-day limit of 86,400,000 ms, a file stamped two hours ago
                // has an age of 7,200,000 and is FRESH. A timestamp in the future gives a negative
                // age and counts as STALE unless the limit is 0 or less.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    Playlist playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here; currentPlaylist is set later by onHandleIntent,
                    // and only if no cancel arrived meanwhile.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus playlistStatus;
        // A null playlist or a null or empty name fails before any file work, with ERROR_SAVING
        // and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field; since the status is already SAVING, onDestroy
            // will not cancel this save.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after SAVED is committed, so receivers that read the stored status see
                // SAVED.
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        setStatus(playlistStatus);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
}
