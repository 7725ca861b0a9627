/*
 * Keeps the last playlist given to either hook; the field is volatile, so a thread reading it sees
 * the latest one written.
 */
package com.mirono.arisha;

/**
 * A plain stand-in for the app's playback service, which is not rebuilt here. The PlaylistManagers
 * hand it the playlist to play through these two hooks; it keeps that playlist and nothing more.
 */
public final class AudioService {
    /**
     * The playlist last handed in.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
