/*
 * Fetches track.getInfo for the artist and track name that LastFmClient.searchTrack found, through
 * LastFmClient.request on an AsyncTask, and turns the answer into a WebServiceTrack that reaches
 * the listener on the main thread. Album and genre fall back to "" when absent. Any I/O or JSON
 * failure, including an API error answer, gives the listener null.
 */
package com.mirono.arisha;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the Last.fm track info of one match of a search.
 */
public class LastFmUpdater {
    private final String apiUrl;
    private final String apiKey;
    private final String artist;
    private final String track;

    /**
     * Package-private, so only code in this package creates one, as searchTrack does with the
     * first match's artist and name.
     */
    LastFmUpdater(String apiUrl, String apiKey, String artist, String track) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.artist = artist;
        this.track = track;
    }

    /**
     * Calls track.getInfo on a worker thread; the listener gets the artist, album and first top
     * tag as genre on the main thread, or null when that fails.
     */
    public void getTrackInfo(final WebServiceTrackListener listener) {
        new AsyncTask<Void, Void, WebServiceTrack>() {
            @Override
            protected WebServiceTrack doInBackground(Void... params) {
                try {
                    JSONObject info = LastFmClient.request(apiUrl, apiKey, "track.getInfo", "artist", artist,
                            "track", track).getJSONObject("track");
                    JSONObject album = info.optJSONObject("album");
                    JSONObject toptags = info.optJSONObject("toptags");
                    // Example: toptags {"tag":[{"name":"Impressionism"},{"name":"piano"}]} gives
                    // the genre "Impressionism"; a missing or empty tag list gives "".
                    JSONArray tags = (toptags != null) ? toptags.optJSONArray("tag") : null;
                    return new WebServiceTrack(info.getJSONObject("artist").getString("name"),
                            (album != null) ? album.optString("title") : "",
                            (tags != null && tags.length() > 0) ? tags.getJSONObject(0).optString("name") : "");
                } catch (IOException | JSONException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(WebServiceTrack webServiceTrack) {
                listener.onTrackInfo(webServiceTrack);
            }
        }.execute();
    }
}
