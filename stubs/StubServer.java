/*
 * Stand-in for the two outside servers the app talks to, for the tests and the start command:
 * Last.fm's web API under /2.0/ (track.search and track.getInfo, answered in Last.fm's JSON shapes
 * from the tracks table stubs/tracks.tsv), and a remote music host, serving files from the folder
 * it is given under any other path. It listens on 127.0.0.1 at a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer {
    private final HttpServer server;
    private final List<String> tracks;

    public StubServer(File musicFolder) throws IOException {
        tracks = Files.readAllLines(new File("stubs/tracks.tsv").toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2.0/", this::lastFm);
        server.createContext("/", exchange -> {
            File file = new File(musicFolder, exchange.getRequestURI().getPath());
            String name = file.getName();
            String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
            send(exchange, file.isFile() ? 200 : 404, type, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        server.start();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Last.fm's API requires an api_key and answers in XML unless format=json is given. This stub
     * ignores every parameter except method, track and artist, and always answers in JSON.
     */
    private void lastFm(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        JSONObject answer = new JSONObject();
        try {
            String method = query.get("method");
            String title = query.getOrDefault("track", "");
            if ("track.search".equals(method)) {
                JSONArray matches = new JSONArray();
                for (String line : tracks) {
                    String[] track = line.split("\t"); // artist, title, album, genre
                    if (track[1].toLowerCase().contains(title.toLowerCase()))
                        matches.put(new JSONObject().put("name", track[1]).put("artist", track[0]));
                }
                answer.put("results", new JSONObject().put("trackmatches", new JSONObject().put("track", matches)));
            } else if ("track.getInfo".equals(method)) {
                for (String line : tracks) {
                    String[] track = line.split("\t");
                    if (track[0].equalsIgnoreCase(query.get("artist")) && track[1].equalsIgnoreCase(title))
                        answer.put("track", new JSONObject().put("name", track[1])
                                .put("artist", new JSONObject().put("name", track[0]))
                                .put("album", new JSONObject().put("artist", track[0]).put("title", track[2]))
                                .put("toptags", new JSONObject().put("tag", new JSONArray().put(new JSONObject().put("name", track[3])))));
                }
                if (!answer.has("track"))
                    answer.put("error", 6).put("message", "Track not found");
            } else {
                answer.put("error", 3).put("message", "Invalid Method - No method with that name in this package");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, answer.has("error") ? 400 : 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
