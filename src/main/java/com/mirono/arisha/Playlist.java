/*
 * Holds a playlist (id, ordered AudioItem tracks, four string maps) and two helpers that produce
 * one. PlaylistFile reads or writes the playlist as one JSON object in the app's private files;
 * PlaylistExpander copies given tracks, plus ones built from parallel arrays, into a new Playlist.
 * Both use FileState: PENDING until work starts, RUNNING, then DONE or ERROR. CANCELLED can be
 * written from another thread, and the synchronized start and finish steps never replace it with a
 * later result, so callers must check the state before taking the result.
 */
package com.mirono.arisha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, its tracks, and string maps that expanding, saving and loading keep.
 */
public class Playlist {
    public final String id;
    /**
     * The list passed to the private constructor is used as is; expand passes a fresh copy, so
     * expanded playlists share no list with their expander.
     */
    public final List<AudioItem> tracks;
    /**
     * The maps are replaced whole on load and expand rather than filled, so a reference held to an
     * old map no longer shows the playlist's values.
     */
    public Map<String, String> properties = new LinkedHashMap<>();
    public Map<String, String> options = new LinkedHashMap<>();
    public Map<String, String> metadata = new LinkedHashMap<>();
    public Map<String, String> defaults = new LinkedHashMap<>();

    /**
     * A new, empty playlist.
     */
    public Playlist(String id) {
        this(id, new ArrayList<AudioItem>());
    }

    private Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder. The
     * PlaylistManagers set state to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the isCancelled checks
         * inside the read loops.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * The loaded file's last-modified time.
         */
        public long timestamp;
        /**
         * For a loading handler this stays null until a load parses; for a saving handler it is
         * the playlist to write.
         */
        private Playlist playlist;

        /**
         * A file handler that loads.
         */
        public PlaylistFile() {
        }

        /**
         * A file handler that saves the given playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Ends in ERROR when the text is no playlist, and stops when cancelled.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         */
        public void load(Context context, String fileName) throws IOException {
            // When already cancelled, load does nothing and the state stays CANCELLED.
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(fileName);
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file; the exception leaves
            // load with the state still RUNNING.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                timestamp = file.lastModified();
                // A cancel stops reading mid-file; the partial text then goes on to the parse
                // below, but finish keeps CANCELLED either way.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // "id" and "tracks" are required, and their absence ends in ERROR; track fields
                // use optString, so a missing field becomes "".
                Playlist loaded = new Playlist(json.getString("id"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("fileName"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                // A missing section gives an empty map, not null.
                loaded.properties = toMap(json.optJSONObject("properties"));
                loaded.options = toMap(json.optJSONObject("options"));
                loaded.metadata = toMap(json.optJSONObject("metadata"));
                loaded.defaults = toMap(json.optJSONObject("defaults"));
                // Assigned before finish, so a DONE state always comes with the playlist set.
                playlist = loaded;
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.ERROR);
            }
        }

        /**
         * @return the playlist that load read
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String fileName) throws IOException {
            // A handler cancelled before saving writes nothing.
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // Each map becomes a JSON object of its entries, which toMap reads back on load.
                json.put("properties", new JSONObject(playlist.properties));
                json.put("options", new JSONObject(playlist.options));
                json.put("metadata", new JSONObject(playlist.metadata));
                json.put("defaults", new JSONObject(playlist.defaults));
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(FileState.DONE);
            } catch (JSONException e) {
                finish(FileState.ERROR);
                throw new IOException(e);
            }
        }

        /**
         * @return false when cancelled before the work began
         */
        private synchronized boolean start() {
            // The check and the write hold the lock, so a synchronized cancel cannot slip in
            // between them.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        private synchronized void finish(FileState end) {
            // Only a cancel that is already set wins over the outcome.
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        private static Map<String, String> toMap(JSONObject json) {
            Map<String, String> map = new LinkedHashMap<>();
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns non-string values into their text, so numbers and booleans
                    // come back as strings.
                    map.put(key, json.optString(key));
                }
            }
            return map;
        }
    }

    /**
     * Builds a playlist from the given tracks and those added from resource arrays.
     */
    public static class PlaylistExpander {
        /**
         * These maps are given to the expanded playlist by reference, not copied, so later changes
         * here show in that playlist.
         */
        public Map<String, String> properties = new LinkedHashMap<>();
        public Map<String, String> options = new LinkedHashMap<>();
        public Map<String, String> metadata = new LinkedHashMap<>();
        public Map<String, String> defaults = new LinkedHashMap<>();
        private final String id;
        private final List<AudioItem> tracks;
        /**
         * Shares FileState with PlaylistFile but never enters ERROR.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        public PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            // A copy, so addTracks never changes the caller's list.
            this.tracks = new ArrayList<>(tracks);
        }

        /**
         * Adds one track per file; an entry missing from a shorter array reads as "".
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files decides the count. With three files and two titles the third track gets the
            // title "", and extra titles past the files are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * @return the expanded playlist, or null when cancelled meanwhile
         */
        public Playlist expand() {
            // The checks and state changes hold the lock, so a cancel from another thread is never
            // overwritten.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = PlaylistFile.FileState.RUNNING;
            }
            // Copied again so tracks added to the expander after expand do not change the returned
            // playlist.
            Playlist expanded = new Playlist(id, new ArrayList<>(tracks));
            expanded.properties = properties;
            expanded.options = options;
            expanded.metadata = metadata;
            expanded.defaults = defaults;
            synchronized (this) {
                // A cancel that arrived during the copy discards the finished playlist.
                if (isCancelled()) {
                    return null;
                }
                state = PlaylistFile.FileState.DONE;
            }
            return expanded;
        }

        public synchronized void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }
    }
}
