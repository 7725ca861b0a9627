/*
 * Looks up a title with the Last.fm track.search method and wraps the first match in a
 * LastFmUpdater, which later fetches track.getInfo through the same static request helper.
 * searchTrack runs request on an AsyncTask worker thread. The task keeps the error text and status
 * in its own fields and hands them to the callback in onPostExecute on the main thread: onStatus
 * first when something failed, then onResult, which gets null after a failure or when nothing
 * matched. request builds a GET URL from name and value pairs, reads the whole body, error bodies
 * included, and parses it as one JSON object.
 */
package com.mirono.arisha;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Looks tracks up with Last.fm's web API. Requests run on a worker thread and the callbacks come
 * on the main thread.
 */
public class LastFmClient {

    /**
     * onResult is always called, also after onStatus, so a caller can end its waiting state in one
     * place.
     */
    public interface Callback {
        void onResult(LastFmUpdater updater);

        /**
         * -1 for an I/O failure, -3 for an error answer of the API.
         */
        void onStatus(String error, int status);
    }

    /**
     * Base URL that the query string is appended to; it and the key are handed on to every updater
     * so follow-up calls reach the same endpoint.
     */
    private final String apiUrl;
    private final String apiKey;

    public LastFmClient(String apiUrl, String apiKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
    }

    /**
     * Searches the title; the first match gives an updater for its track info, no match null.
     */
    public void searchTrack(final String title, final Callback callback) {
        // doInBackground writes error and status and onPostExecute reads them; AsyncTask runs
        // onPostExecute only after doInBackground has returned.
        new AsyncTask<Void, Void, LastFmUpdater>() {
            private String error;
            private int status;

            @Override
            protected LastFmUpdater doInBackground(Void... params) {
                try {
                    JSONObject answer = request(apiUrl, apiKey, "track.search", "track", title);
                    // An API error still arrives as parseable JSON, because request reads the
                    // error stream for codes of 400 and above; its "error" key marks it.
                    if (answer.has("error")) {
                        error = answer.optString("message");
                        status = -3;
                        return null;
                    }
                    // optJSONArray gives null when "track" is missing or is not an array.
                    JSONArray matches = answer.getJSONObject("results").getJSONObject("trackmatches")
                            .optJSONArray("track");
                    // No match is not a failure: error stays null, so only onResult(null) is
                    // called.
                    if (matches == null || matches.length() == 0) {
                        return null;
                    }
                    JSONObject match = matches.getJSONObject(0);
                    // getString throws JSONException when the match lacks "artist" or "name", and
                    // that is reported with status -1.
                    return new LastFmUpdater(apiUrl, apiKey, match.getString("artist"), match.getString("name"));
                } catch (IOException | JSONException e) {
                    error = e.toString();
                    status = -1;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(LastFmUpdater updater) {
                // error is non-null after any failure, even when the API message is empty, because
                // optString returns "" rather than null.
                if (error != null) {
                    callback.onStatus(error, status);
                }
                callback.onResult(updater);
            }
        }.execute();
    }

    /**
     * Calls an API method with the given name and value pairs and returns its JSON answer.
     */
    static JSONObject request(String apiUrl, String apiKey, String method, String... params)
            throws IOException, JSONException {
        StringBuilder url = new StringBuilder(apiUrl).append("?method=").append(method);
        // Reads the varargs two at a time, so an odd trailing name is dropped. For example,
        // ("track", "Clair de Lune") appends "&track=Clair+de+Lune": only the value is encoded,
        // and the name is appended as it is.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        url.append("&api_key=").append(URLEncoder.encode(apiKey, "UTF-8")).append("&format=json");
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // For codes of 400 and above the body comes from getErrorStream. It can be null when
            // there is no body, and that case becomes an IOException carrying the code.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // readLine drops the line breaks, which JSON does not need.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
            }
            return new JSONObject(text.toString());
        } finally {
            // Runs on every path, including the exceptions above, so no connection is left open.
            connection.disconnect();
        }
    }
}
