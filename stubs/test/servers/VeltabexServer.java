/*
 * Answers the app's API calls from a small catalogue and from a user's favourites, purchases and
 * playlists, all built in memory by the constructor rather than fetched from a live service. Every
 * change made through the POST calls lasts only as long as this server object.
 */
package servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.ShadowLuminController;
import standin.SimulatedRenderer;

/**
 * Stands in for the Veltabex API (app/api and veltabex/api over app.api.base.BaseApi): every call
 * but a booklet's (a plain file link) needs the headers X-App-Id and X-User-Auth-Token, the app id
 * and the token the renderer stand-in holds for its Veltabex account (401 otherwise, and for a
 * token that {@link #expire} marks), and takes its parameters in the query. It serves a small
 * catalogue: genres, artists, albums with their tracks, featured albums and playlists by type and genre, the
 * most popular results, a generated track list and an album's PDF booklet, with paging by offset
 * and limit and search by the query. The user's favourites, purchases and own playlists live in memory; the favourites
 * and playlists change by the POST calls.
 */
public class VeltabexServer extends ServiceServer {
    /** The system property holding the API's base URL. */
    public static final String URL = "veltabex.api.url";
    public static final int USER = 9001;

    final Map<Long, Map<String, Object>> genres = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> artists = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> tracks = new LinkedHashMap<>();
    /** Playlists by id; the user's own are those with "owner". */
    final Map<Long, Map<String, Object>> playlists = new LinkedHashMap<>();
    /** The entries of each playlist: entry id (playlist_track_id) to track id, in order. */
    final Map<Long, LinkedHashMap<Long, Long>> playlistTracks = new LinkedHashMap<>();
    /** The user's purchases of each kind ("albums", "artists", "tracks"), ids in the order added. */
    final Map<String, List<String>> purchases = new LinkedHashMap<>();
    final Map<String, List<Long>> dynamic = new LinkedHashMap<>();
    private long nextPlaylist = 600, nextEntry = 1;

    /** Starts the server and points the API's base URL at it. */
    public static VeltabexServer start() throws IOException {
        VeltabexServer server = new VeltabexServer();
        System.setProperty(URL, server.url("api/"));
        return server;
    }

    VeltabexServer() throws IOException {
        genres.put(1L, obj("id", 1L, "name", "Jazz"));
        genres.put(2L, obj("id", 2L, "name", "Pop"));
        genres.put(3L, obj("id", 3L, "name", "Classical"));
        artist(21, "Clara Voss");
        artist(22, "Ferro Lane");
        artist(23, "Ilse Marten");
        album("v1001", "Salt and Cedar", 21, 1, 1546300800L, 5, "editor-picks");
        album("v1002", "Glass Orchard", 21, 1, 1640995200L, 2, "");
        album("v1003", "Neon Tram", 22, 2, 1609459200L, 9, "");
        album("v1004", "Winter Preludes", 23, 3, 1577836800L, 4, "press-awards");
        ((List<Object>) albums.get("v1001").get("goodies")).add(obj("url", url("api/goodies/v1001.pdf")));
        track(301, "Cedar Smoke", "v1001", 1, 251);
        track(302, "Low Salt", "v1001", 2, 199);
        track(303, "Orchard Walk", "v1002", 1, 284);
        track(304, "Glasshouse", "v1002", 2, 231);
        track(305, "Neon Tram", "v1003", 1, 203);
        track(306, "Last Stop", "v1003", 2, 176);
        track(307, "Prelude in Snow", "v1004", 1, 312);
        track(308, "Prelude in Frost", "v1004", 2, 298);
        playlist("Jazz Essentials", null, 1L, 301L, 303L, 304L);
        playlist("Pop Now", null, 2L, 305L, 306L);
        playlist("Weekend", USER, null, 302L, 305L);
        favorites.put("albums", new ArrayList<>(List.of("v1003")));
        favorites.put("artists", new ArrayList<>(List.of("21")));
        favorites.put("tracks", new ArrayList<>(List.of("301")));
        purchases.put("albums", new ArrayList<>(List.of("v1004")));
        purchases.put("artists", new ArrayList<>());
        purchases.put("tracks", new ArrayList<>(List.of("307")));
        dynamic.put("weekly", List.of(304L, 306L, 308L));
    }

    private void artist(long id, String name) {
        artists.put(id, obj("id", id, "name", name));
    }

    private void album(String id, String title, long artist, long genre, long released, int popularity, String award) {
        albums.put(id, obj("id", id, "title", title, "artist", artists.get(artist), "genre", genres.get(genre),
                "released_at", released, "hires", false, "maximum_bit_depth", 16, "maximum_sampling_rate", 44.1,
                "media_count", 1, "parental_warning", false, "goodies", new ArrayList<>(),
                "popularity", popularity, "award", award));
    }

    private void track(long id, String title, String album, int number, int seconds) {
        Map<String, Object> a = albums.get(album);
        tracks.put(id, obj("id", id, "title", title, "duration", seconds, "track_number", number, "media_number", 1,
                "streamable", true, "hires", false, "performer", obj("name", ((Map<?, ?>) a.get("artist")).get("name")),
                "album", obj("id", album, "title", a.get("title"), "artist", a.get("artist"), "genre", a.get("genre"))));
    }

    private Map<String, Object> playlist(String name, Integer owner, Long genre, Long... trackIds) {
        long id = owner == null ? 500 + playlists.size() + 1 : ++nextPlaylist;
        Map<String, Object> playlist = obj("id", id, "name", name, "created_at", 1700000000L + id);
        if (owner != null) {
            playlist.put("owner", owner);
        } else {
            playlist.put("genre_id", genre);
        }
        playlists.put(id, playlist);
        playlistTracks.put(id, new LinkedHashMap<>());
        add(id, trackIds);
        return playlist;
    }

    private void add(long playlist, Long... trackIds) {
        for (Long track : trackIds) {
            playlistTracks.get(playlist).put(nextEntry++, track);
        }
    }

    /** The id of the playlist with this name, or null. */
    public synchronized Long playlistNamed(String name) {
        for (Map<String, Object> playlist : playlists.values()) {
            if (name.equals(playlist.get("name"))) {
                return (Long) playlist.get("id");
            }
        }
        return null;
    }

    /** The track ids of a playlist, in order; null when it is gone. */
    public synchronized List<Long> tracksOf(long playlist) {
        return playlistTracks.containsKey(playlist) ? new ArrayList<>(playlistTracks.get(playlist).values()) : null;
    }

    @Override
    String prefix() {
        return "api";
    }

    static Reply fail(int code, String message) {
        return new Reply(code, obj("status", "error", "code", code, "message", message));
    }

    /** A page of the list from offset (default 0), limit (default 25) long. */
    static Map<String, Object> page(Call call, List<?> all) {
        int offset = call.intParam("offset", 0), limit = call.intParam("limit", 25);
        return obj("offset", offset, "limit", limit, "total", all.size(), "items", slice(all, offset, limit));
    }

    @Override
    Reply answer(Call call) {
        // a booklet is a plain file link, which a viewer opens without the app's headers
        if (call.is("GET", 2) && call.seg(0).equals("goodies") && albums.containsKey(call.seg(1).replace(".pdf", ""))) {
            return ok(booklet((String) albums.get(call.seg(1).replace(".pdf", "")).get("title"))).header("Content-Type", "application/pdf");
        }
        String token = call.header("X-User-Auth-Token");
        if (!SimulatedRenderer.VELTABEX_APP_ID.equals(call.header("X-App-Id"))) {
            return fail(401, "Unknown app id");
        }
        if (token == null || expired.contains(token) || !token.equals(ShadowLuminController.renderer.token("veltabex.com"))) {
            return fail(401, "Invalid or expired token");
        }
        if (call.path.size() != 2) {
            return fail(404, "Not found");
        }
        String name = call.seg(0) + "/" + call.seg(1);
        boolean write = name.startsWith("favorite/create") || name.startsWith("favorite/delete")
                || (name.startsWith("playlist/") && List.of("create", "update", "addTracks", "deleteTracks", "delete").contains(call.seg(1)));
        if (!call.method.equals(write ? "POST" : "GET")) {
            return fail(405, "Method not allowed");
        }
        String query = call.param("query");
        switch (name) {
            case "user/update":
                return ok(obj("user", obj("id", USER)));
            case "genre/list":
                return ok(obj("genres", page(call, new ArrayList<>(genres.values()))));
            case "album/search":
                return ok(obj("albums", page(call, where(albums.values(), a -> matches(a, query)))));
            case "artist/search":
                return ok(obj("artists", page(call, where(artists.values(), a -> matches(a, query)))));
            case "track/search":
                return ok(obj("tracks", page(call, where(tracks.values(), t -> matches(t, query)))));
            case "playlist/search":
                return ok(obj("playlists", page(call, where(playlists.values(), p -> !p.containsKey("owner") && matches(p, query)))));
            case "album/getFeatured":
                return featuredAlbums(call);
            case "playlist/getFeatured":
                Long genre = call.param("genre_id") == null ? null : Long.valueOf(call.param("genre_id"));
                if (!"editor-picks".equals(call.param("type"))) {
                    return ok(obj("playlists", page(call, new ArrayList<>())));
                }
                return ok(obj("playlists", page(call, where(playlists.values(), p -> !p.containsKey("owner")
                        && (genre == null || genre.equals(p.get("genre_id")))))));
            case "album/get":
                Map<String, Object> album = albums.get(call.param("album_id"));
                if (album == null) {
                    return fail(404, "Album not found");
                }
                Map<String, Object> withTracks = new LinkedHashMap<>(album);
                withTracks.put("tracks", page(call, where(tracks.values(), t -> ((Map<?, ?>) t.get("album")).get("id").equals(album.get("id")))));
                return ok(withTracks);
            case "artist/get":
                Map<String, Object> artist = artists.get(Long.valueOf(call.param("artist_id")));
                if (artist == null) {
                    return fail(404, "Artist not found");
                }
                Map<String, Object> withAlbums = new LinkedHashMap<>(artist);
                if ("albums".equals(call.param("extra"))) {
                    withAlbums.put("albums", page(call, where(albums.values(), a -> a.get("artist") == artist)));
                }
                return ok(withAlbums);
            case "track/get":
                Map<String, Object> track = tracks.get(Long.valueOf(call.param("track_id")));
                return track == null ? fail(404, "Track not found") : ok(track);
            case "most-popular/get":
                List<Map<String, Object>> items = new ArrayList<>();
                for (String kind : List.of("artists", "albums", "tracks")) {
                    for (Map<String, Object> item : where(source(kind).values(), i -> matches(i, query))) {
                        items.add(obj("type", kind, "content", item));
                    }
                }
                int offset = call.intParam("offset", 0), limit = call.intParam("limit", 10);
                return ok(obj("most_popular", obj("offset", offset, "limit", limit, "total", items.size(),
                        "items", slice(items, offset, limit))));
            case "dynamic-tracks/list":
                List<Map<String, Object>> lists = new ArrayList<>();
                for (String type : dynamic.keySet()) {
                    lists.add(obj("title", "Weekly Discoveries", "type", type));
                }
                return ok(lists);
            case "dynamic-tracks/get":
                List<Long> ids = dynamic.get(call.param("type"));
                if (ids == null) {
                    return fail(404, "No such list");
                }
                return ok(obj("title", "Weekly Discoveries", "type", call.param("type"),
                        "tracks", page(call, where(tracks.values(), t -> ids.contains((Long) t.get("id"))))));
            case "favorite/getUserFavorites":
                return ok(userItems(call, favorites, "favorited_at"));
            case "purchase/getUserPurchases":
                return ok(userItems(call, purchases, "purchased_at"));
            case "favorite/create":
            case "favorite/delete":
                return favorite(call, name.endsWith("create"));
            case "playlist/getUserPlaylists":
                return ok(obj("playlists", page(call, where(playlists.values(), p -> p.containsKey("owner")))));
            case "playlist/get":
                return playlistGet(call);
            default:
                return playlistEdit(call);
        }
    }

    /** A one-page PDF document showing the album's title: the album's booklet. */
    static byte[] booklet(String title) {
        String text = "BT /F1 24 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + " - booklet) Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private Map<String, ? extends Map<?, Map<String, Object>>> sources() {
        return Map.of("albums", albums, "artists", artists, "tracks", tracks);
    }

    private Map<?, Map<String, Object>> source(String kind) {
        return sources().get(kind);
    }

    private Object key(String kind, String id) {
        return kind.equals("albums") ? id : (Object) Long.valueOf(id);
    }

    /**
     * new-releases: the newest first; best-sellers and most-streamed: the most popular first;
     * editor-picks and press-awards: the albums with that award. genre_id narrows to a genre.
     */
    private Reply featuredAlbums(Call call) {
        String type = call.param("type");
        Long genre = call.param("genre_id") == null ? null : Long.valueOf(call.param("genre_id"));
        List<Map<String, Object>> list = where(albums.values(), a -> genre == null || genre.equals(((Map<?, ?>) a.get("genre")).get("id")));
        if ("new-releases".equals(type)) {
            list.sort(Comparator.comparing(a -> -(Long) a.get("released_at")));
        } else if ("best-sellers".equals(type) || "most-streamed".equals(type)) {
            list.sort(Comparator.comparing(a -> -(Integer) a.get("popularity")));
        } else if ("editor-picks".equals(type) || "press-awards".equals(type)) {
            list = where(list, a -> type.equals(a.get("award")));
        } else {
            return fail(400, "Unknown type: " + type);
        }
        return ok(obj("albums", page(call, list)));
    }

    /** Each list the type asks for (all three without one), paged, items stamped with the time. */
    private Map<String, Object> userItems(Call call, Map<String, List<String>> lists, String stamp) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String kind : List.of("albums", "artists", "tracks")) {
            if (call.param("type") != null && !kind.equals(call.param("type"))) {
                continue;
            }
            List<Map<String, Object>> items = new ArrayList<>();
            List<String> ids = lists.get(kind);
            for (int i = 0; i < ids.size(); i++) {
                Map<String, Object> item = new LinkedHashMap<>(source(kind).get(key(kind, ids.get(i))));
                // Each item is stamped with a fixed base plus its position in the list, not the
                // time it was added. So an id that favorite/create moves to the end of the list
                // also gets the largest stamp.
                item.put(stamp, 1700000000L + i);
                items.add(item);
            }
            result.put(kind, page(call, items));
        }
        return result;
    }

    /** favorite/create|delete with album_ids, artist_ids or track_ids (comma-separated). */
    private Reply favorite(Call call, boolean create) {
        for (String kind : List.of("albums", "artists", "tracks")) {
            List<String> ids = ids(call.param(kind.substring(0, kind.length() - 1) + "_ids"));
            for (String id : ids) {
                if (!source(kind).containsKey(key(kind, id))) {
                    return fail(404, "No such item: " + id);
                }
            }
            for (String id : ids) {
                favorites.get(kind).remove(id);
                if (create) {
                    favorites.get(kind).add(id);
                }
            }
        }
        return ok(obj("status", "success"));
    }

    private Reply playlistGet(Call call) {
        Map<String, Object> playlist = playlists.get(Long.valueOf(call.param("playlist_id")));
        if (playlist == null) {
            return fail(404, "Playlist not found");
        }
        Map<String, Object> result = new LinkedHashMap<>(playlist);
        if ("tracks".equals(call.param("extra"))) {
            List<Map<String, Object>> entries = new ArrayList<>();
            playlistTracks.get(playlist.get("id")).forEach((entry, track) -> {
                Map<String, Object> item = new LinkedHashMap<>(tracks.get(track));
                item.put("playlist_track_id", entry);
                entries.add(item);
            });
            result.put("tracks", page(call, entries));
        }
        return ok(result);
    }

    /**
     * playlist/create (name, description, track_ids) answers the new playlist. For the user's own:
     * playlist/update renames (name) or replaces the tracks (track_ids), addTracks appends,
     * deleteTracks removes entries by playlist_track_ids, delete removes the playlist.
     */
    private Reply playlistEdit(Call call) {
        List<Long> trackIds = new ArrayList<>();
        for (String id : ids(call.param("track_ids"))) {
            if (!tracks.containsKey(Long.valueOf(id))) {
                return fail(404, "No such track: " + id);
            }
            trackIds.add(Long.valueOf(id));
        }
        if (call.seg(1).equals("create")) {
            String name = call.param("name");
            if (name == null || name.isEmpty()) {
                return fail(400, "A name is needed");
            }
            Map<String, Object> playlist = playlist(name, USER, null, trackIds.toArray(new Long[0]));
            playlist.put("description", call.param("description"));
            return ok(playlist);
        }
        Map<String, Object> playlist = call.param("playlist_id") == null ? null : playlists.get(Long.valueOf(call.param("playlist_id")));
        if (playlist == null) {
            return fail(404, "Playlist not found");
        }
        if (!Integer.valueOf(USER).equals(playlist.get("owner"))) {
            return fail(403, "Not your playlist");
        }
        long id = (Long) playlist.get("id");
        switch (call.seg(1)) {
            case "update":
                if (call.param("name") != null) {
                    playlist.put("name", call.param("name"));
                }
                if (call.param("track_ids") != null) {
                    playlistTracks.get(id).clear();
                    add(id, trackIds.toArray(new Long[0]));
                }
                break;
            case "addTracks":
                add(id, trackIds.toArray(new Long[0]));
                break;
            case "deleteTracks":
                for (String entry : ids(call.param("playlist_track_ids"))) {
                    playlistTracks.get(id).remove(Long.valueOf(entry));
                }
                break;
            case "delete":
                playlists.remove(id);
                playlistTracks.remove(id);
                break;
            default:
                return fail(404, "Not found");
        }
        return ok(obj("status", "success"));
    }
}
