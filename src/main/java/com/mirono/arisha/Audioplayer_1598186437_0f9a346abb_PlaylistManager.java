/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each intent's action. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components through a ContextWrapper. Results
 * go out as local broadcasts carrying a filename, a playlist id or a status name. Loaded and
 * expanded playlists are handed to AudioService and kept in the static loadedPlaylist, which
 * expand and save read, so either needs a prior load or setLoadedPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, so they flag the current file work and expander at
 * once.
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

/**
 * An IntentService that loads, expands and saves playlists in a background thread. The current
 * status is persisted in SharedPreferences and results are sent as local broadcasts.
 */
public class Audioplayer_1598186437_0f9a346abb_PlaylistManager extends IntentService {

    /**
     * These action strings select the branch taken in onHandleIntent; createLoadIntent is the only
     * factory here, and it builds ACTION_LOAD.
     */
    private static final String ACTION_LOAD = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.action.CANCEL";

    /**
     * Sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered
     * with the local manager in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys do not start with ACTION_PREFIX, so a match on getActionPrefix finds actions and
     * broadcasts but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.mirono.arisha.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mirono.arisha.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mirono.arisha.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mirono.arisha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mirono.arisha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mirono.arisha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mirono.arisha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Every ACTION_ and BROADCAST_ string above begins with this value.
     */
    private static final String ACTION_PREFIX = "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager.";
    /**
     * The playlist that was last loaded or expanded.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept so that loading, expanding and saving can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker thread loads or saves with it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, where all
     * broadcasts are sent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when an ACTION_CANCEL intent arrives.
     */
    private volatile boolean cancelled;
    /**
     * Track state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1598186437_0f9a346abb_PlaylistManager() {
        super("Audioplayer_1598186437_0f9a346abb_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to load a playlist from the given file. A max age of 0
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this class, with no data URI.
        Intent loadIntent = new Intent(ACTION_LOAD, null, // Uri dataUri
                context, Audioplayer_1598186437_0f9a346abb_PlaylistManager.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            // Without this extra, onHandleIntent would fall back to its one-day default.
            loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from the given file unless the file is older than maxAgeMillis (0 or less
     * accepts any age).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A new PlaylistFile goes into the field on each load, so a cancel from onStartCommand
        // reaches the load now running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            Playlist loaded = null;
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);

                // On cancel or a file error the status stays LOADING and null is returned;
                // onHandleIntent then sends the cancel error or the not-loaded broadcast.
                if (!(playlistFile.isCancelled() || playlistFile.hasError())) {
                    long ageMillis = now - playlistFile.timestamp;
                    // && binds tighter than ||. Example: max age 86,400,000 and a file written two
                    // hours ago gives an age of 7,200,000, which is FRESH. A timestamp later than
                    // now gives a negative age, which is STALE unless the max age is 0 or less.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        loaded = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
            // Null for a stale, missing, unreadable, errored or cancelled file.
            return loaded;
        }
        return null;

    }

    /**
     * Reads the status last written by writeStatus, UNKNOWN if none was saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs = context.getSharedPreferences(
                "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains("STATUS")) {
            String statusStr = statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            current = PlaylistStatus.valueOf(statusStr);
        }
        return current;
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audioplayer_1598186437_0f9a346abb_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast, and
        // no file is written.
        boolean invalidParams = playlistToSave == null || fileName == null || "".equals(fileName);
        if (invalidParams) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the wrapper in the field while the status is SAVING makes onDestroy leave
            // this save running.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    // SAVED and its broadcast follow only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value agree; broadcasts
     * and onDestroy read the field, the static helpers read the stored value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously, which suits the worker thread; when it returns, readStatus in
     * other components sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences statePrefs = getSharedPreferences(
                "com.mirono.arisha.Audioplayer_1598186437_0f9a346abb.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor statePrefsEditor = statePrefs.edit();
            if (statePrefsEditor != null) {
                statePrefsEditor.putString(key, newStatus.name());
                statePrefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so callers set the status before calling this.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Static, so its value is shared by all callers and outlives each service instance within the
     * process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    /**
     * During expand-then-save the status passes from EXPANDING through EXPANDED to SAVING, so for
     * a moment this returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    /*
     *
     * Inherited Methods from Service
     *
     * */

    @Override
    public void onCreate() {
        super.onCreate();
        // Gets the shared local broadcast manager for this process, used by every broadcast this
        // service sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished file work unless a save is in progress, and stop any expansion.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile
                .isPending())) {
            // The state is set directly on the wrapper; the code that is loading is expected to
            // see CANCELLED and stop.
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expansion that is running or pending is stopped when the service is destroyed.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty name goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils
                        .DAY_IN_MILLIS); // Maximum age of a file to reuse, 24 hours by default.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: a playlist that did load is dropped here
                    // and loadedPlaylist is left unchanged, although AudioService has already
                    // received it.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander !=
                            null &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why, e.g. STALE or NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever loadedPlaylist holds now; its id is captured for the error
                // broadcasts below.
                Playlist demoPlaylist = loadedPlaylist;
                if (demoPlaylist != null) {
                    String playlistId = demoPlaylist.id;
                    Playlist expanded = null;
                    // The extra tracks are read from array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set to true and a filename other than empty; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Set by onStartCommand; nothing here clears it, so it stays true for the rest
                    // of this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, demoPlaylist.id);
                    } else {
                        Resources taskResources = getResources();
                        if (taskResources != null) {

                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // from the main thread.
                            expander = new Playlist.PlaylistExpander(demoPlaylist.id, demoPlaylist
                                    .tracks);
                            if (expander != null) {

                                // A missing resource-id extra gives 0, and getStringArray throws
                                // Resources.NotFoundException for an id it cannot resolve.
                                String[] extraMusicFiles = taskResources.getStringArray(filesResId);
                                String[] extraMusicTitles = taskResources.getStringArray(titlesResId);
                                String[] extraMusicDescriptions = taskResources.getStringArray
                                        (descriptionsResId);
                                String[] trackTypes = taskResources.getStringArray(trackTypesResId);
                                // Copies the playlist-level settings so the expanded playlist
                                // carries them over.
                                expander.properties = demoPlaylist.properties;
                                expander.options = demoPlaylist.options;
                                expander.metadata = demoPlaylist.metadata;
                                expander.defaults = demoPlaylist.defaults;
                                // Runs synchronously since this is already a background thread.
                                expanded = expander.addTracks(extraMusicFiles, extraMusicTitles,
                                        extraMusicDescriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }

                    // A cancel that arrives during expansion takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // loadedPlaylist below.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces loadedPlaylist, so a later ACTION_SAVE writes the expanded
                            // list.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current work. stopSelf asks the system to
        // stop the service, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes to super and is queued, reaching the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
