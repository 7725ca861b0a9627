/*
 * Immutable value holder; LastFmUpdater fills album and genre with "" instead of null when the
 * answer lacks them.
 */
package com.mirono.arisha;

/**
 * Track info that a web service returned.
 */
public class WebServiceTrack {
    public final String artist;
    public final String album;
    public final String genre;

    public WebServiceTrack(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
