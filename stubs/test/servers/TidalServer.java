/*
 * Imitates the Tidal v1 HTTP API on the local server that the base class runs, and start points
 * both of the app's base-URL system properties at it. The answer method checks the token first,
 * taken from a Bearer header or the sessionId value, or from the path for sessions/{id}. A token
 * marked expired gets 401 with subStatus 11003. A token gets 401 with subStatus 6005 unless
 * TidalOAuthServer.issued accepts it or it equals the renderer's token for tidalhifi.com or
 * tidal.oauth2. Accepted calls go by their first path segment to handlers that read and change the
 * shared in-memory maps of catalogue, favourites, playlists and playlist versions, which serve as
 * ETags.
 */
package servers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import standin.ShadowLuminController;
import standin.SimulatedRenderer;
import standin.TidalOAuthServer;

/**
 * Stands in for the Tidal API (v1), both generations the app holds: the older one
 * (app/base, tidal/service over app.network.ApiClient) that sends the session as the query value
 * sessionId, and the newer one (app/tidal/api, app/tidal/service over app.cache.TidalApiBase) that
 * sends it as the header "Authorization: Bearer ...". A token is a session of the one user when
 * the OAuth stand-in issued it or the renderer stand-in holds it for its Tidal account (it signed
 * in with the password, or renewed the token); any other gets 401 with subStatus 6005, and one
 * that {@link #expire} marks gets 401 with subStatus 11003, the answer on which the newer
 * generation has the renderer renew its token. It serves a small catalogue: artists, albums, tracks,
 * public playlists, browse groups (genres, featured, ...) and a mix, with paging by offset and
 * limit and search by the query; the user's favourites and own playlists live in memory and
 * change by POST and DELETE; playlist track reads carry an ETag that edits must send back in
 * If-None-Match.
 */
public class TidalServer extends ServiceServer {
    /** The system properties holding the base URLs of the two generations. */
    public static final String OLD_URL = "tidalhifi.api.url", URL = "tidal.api.url";
    public static final int USER = 4711;
    static final String COUNTRY = "GB";

    final Map<Long, Map<String, Object>> artists = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> albums = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> tracks = new LinkedHashMap<>();
    /** Playlists by uuid; the user's own are those with "owner". */
    final Map<String, Map<String, Object>> playlists = new LinkedHashMap<>();
    /** The tracks of each playlist, and how often each was changed (its ETag). */
    final Map<String, List<Long>> playlistTracks = new LinkedHashMap<>();
    final Map<String, Integer> versions = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
    final Map<String, List<Long>> mixes = new LinkedHashMap<>();
    private int created;

    /** Starts the server and points both generations' base URLs at it. */
    public static TidalServer start() throws IOException {
        TidalServer server = new TidalServer();
        System.setProperty(OLD_URL, server.url("v1/"));
        System.setProperty(URL, server.url("v1/"));
        return server;
    }

    TidalServer() throws IOException {
        artist(1, "Anna Kaya");
        artist(2, "Milo Reyes");
        artist(3, "The Larkspurs");
        artist(4, "Otto Brenner");
        album(10, "Blue Hours", 1, "jazz", "2019-03-01");
        album(11, "Night Ferry", 2, "jazz", "2021-10-15");
        album(12, "Paper Boats", 3, "pop", "2018-05-04");
        album(13, "Northern Lines", 4, "pop", "2023-01-20");
        track(100, "Low Tide", 10, 1, 241);
        track(101, "Harbour Lights", 10, 2, 305);
        track(102, "Crossing", 11, 1, 198);
        track(103, "Lanterns", 11, 2, 264);
        track(104, "Paper Boats", 12, 1, 212);
        track(105, "Summer Static", 12, 2, 187);
        track(106, "Northern Lines", 13, 1, 233);
        track(107, "Snowline", 13, 2, 276);
        playlist("7d1a0c52-0001", "Late Night Jazz", null, 100L, 102L, 103L);
        playlist("7d1a0c52-0002", "Pop Morning", null, 104L, 106L);
        playlist("7d1a0c52-0101", "Road Trip", USER, 101L, 105L);
        favorites.put("tracks", new ArrayList<>(List.of("100")));
        favorites.put("albums", new ArrayList<>(List.of("12")));
        favorites.put("artists", new ArrayList<>(List.of("3")));
        favorites.put("playlists", new ArrayList<>(List.of("7d1a0c52-0001")));
        groups.put("genres", List.of(group("Jazz", "jazz"), group("Pop", "pop")));
        groups.put("featured", List.of(group("New", "new"), group("Top", "top")));
        groups.put("rising", List.of(group("New", "new")));
        groups.put("moods", List.of(group("Relax", "jazz")));
        groups.put("master", List.of(group("Recommended", "recommended")));
        mixes.put("0a1b2c3d4e", List.of(101L, 103L, 105L, 107L));
    }

    private void artist(long id, String name) {
        artists.put(id, obj("id", id, "name", name, "picture", "9c4e1d2a-0000-4000-8000-00000000000" + id));
    }

    private void album(long id, String title, long artist, String genre, String released) {
        albums.put(id, obj("id", id, "title", title, "cover", "5b7f3e10-0000-4000-8000-0000000000" + id,
                "releaseDate", released, "audioQuality", "LOSSLESS", "explicit", false, "numberOfVolumes", 1,
                "artists", List.of(artists.get(artist)), "genre", genre));
    }

    private void track(long id, String title, long album, int number, int seconds) {
        Map<String, Object> a = albums.get(album);
        tracks.put(id, obj("id", id, "title", title, "duration", seconds, "trackNumber", number, "volumeNumber", 1,
                "allowStreaming", true, "streamStartDate", a.get("releaseDate") + "T00:00:00.000+0000",
                "audioQuality", "LOSSLESS", "album", obj("id", album, "title", a.get("title"), "cover", a.get("cover")),
                "artists", a.get("artists"), "genre", a.get("genre")));
    }

    private Map<String, Object> playlist(String uuid, String title, Integer owner, Long... trackIds) {
        Map<String, Object> playlist = obj("uuid", uuid, "title", title, "description", "",
                "image", "3e2d1c0b-0000-4000-8000-" + uuid.replace("-", ""));
        if (owner != null) {
            playlist.put("owner", owner);
        }
        playlists.put(uuid, playlist);
        playlistTracks.put(uuid, new ArrayList<>(List.of(trackIds)));
        versions.put(uuid, 1);
        return playlist;
    }

    private static Map<String, Object> group(String name, String path) {
        return obj("name", name, "path", path, "hasPlaylists", true, "hasArtists", true, "hasAlbums", true, "hasTracks", true);
    }

    /** The ETag of a playlist's current contents. */
    synchronized String etag(String uuid) {
        return "\"" + versions.get(uuid) + "\"";
    }

    /** The uuid of the playlist with this title, or null. */
    public synchronized String playlistNamed(String title) {
        for (Map<String, Object> playlist : playlists.values()) {
            if (title.equals(playlist.get("title"))) {
                return (String) playlist.get("uuid");
            }
        }
        return null;
    }

    /** The track ids of a playlist, in order; null when it is gone. */
    public synchronized List<Long> tracksOf(String uuid) {
        return playlistTracks.containsKey(uuid) ? new ArrayList<>(playlistTracks.get(uuid)) : null;
    }

    @Override
    String prefix() {
        return "v1";
    }

    @Override
    Reply answer(Call call) {
        String auth = call.header("Authorization");
        String token = auth != null ? auth.replaceFirst("^Bearer ", "") : call.param("sessionId");
        if ("sessions".equals(call.seg(0)) && call.path.size() == 2) {
            token = call.seg(1);
        }
        if (expired.contains(token)) {
            return new Reply(401, obj("status", 401, "subStatus", 11003, "userMessage", "The token has expired."));
        }
        SimulatedRenderer renderer = ShadowLuminController.renderer;
        if (token == null || !TidalOAuthServer.issued(token) && !token.equals(renderer.token("tidalhifi.com"))
                && !token.equals(renderer.token("tidal.oauth2"))) {
            return new Reply(401, obj("status", 401, "subStatus", 6005, "userMessage", "No such session"));
        }
        String kind = call.seg(0);
        switch (kind) {
            case "sessions":
                // The userId and countryCode here are always the fixed USER and GB, whereas the
                // real service reports the signed-in account's own id and country.
                return ok(obj("sessionId", token, "userId", USER, "countryCode", COUNTRY));
            case "search":
                return search(call);
            case "albums":
            case "artists":
            case "tracks":
                return related(call);
            case "mixes":
                return mix(call);
            case "users":
                if (!String.valueOf(USER).equals(call.seg(1))) {
                    return error(404, "User not found");
                }
                return "favorites".equals(call.seg(2)) ? favorite(call) : userPlaylists(call);
            case "playlists":
                return playlistCall(call);
            default:
                return browse(call);
        }
    }

    /** {kind}: a page of the list from offset (default 0), limit (default 10) long. */
    static Map<String, Object> page(Call call, List<?> all) {
        int offset = call.intParam("offset", 0);
        return obj("offset", offset, "limit", call.intParam("limit", 10), "totalNumberOfItems", all.size(),
                "items", slice(all, offset, call.intParam("limit", 10)));
    }

    /** Wraps each item as {"item": ...}, the form of favourites, mixes and recommendations. */
    static List<Map<String, Object>> wrapped(List<Map<String, Object>> items) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items) {
            // Every wrapped item carries the same fixed created time, whereas the real service
            // reports when each item was added, so ordering by DATE here rests only on the order
            // the ids were added.
            result.add(obj("created", "2024-01-01T00:00:00.000+0000", "item", item));
        }
        return result;
    }

    private List<Map<String, Object>> tracksOf(List<Long> ids) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : ids) {
            result.add(tracks.get(id));
        }
        return result;
    }

    private Reply search(Call call) {
        String query = call.param("query");
        if (call.path.size() != 2 || !call.is("GET", 2)) {
            return error(404, "Not found");
        }
        List<Map<String, Object>> found;
        switch (call.seg(1)) {
            case "top-hits":
                Map<String, Object> hits = obj("topHits", new ArrayList<>());
                for (String type : ids(call.param("types"))) {
                    String key = type.toLowerCase();
                    if (!key.equals("playlists") && source(key) == null) {
                        continue;
                    }
                    List<Map<String, Object>> all = key.equals("playlists")
                            ? where(playlists.values(), p -> !p.containsKey("owner") && matches(p, query))
                            : where(source(key).values(), item -> matches(item, query));
                    hits.put(key, page(call, all));
                    if (!all.isEmpty()) {
                        ((List<Object>) hits.get("topHits")).add(obj("type", type, "value", all.get(0)));
                    }
                }
                return ok(hits);
            case "playlists":
                found = where(playlists.values(), p -> !p.containsKey("owner") && matches(p, query));
                break;
            default:
                if (source(call.seg(1)) == null) {
                    return error(404, "Not found");
                }
                found = where(source(call.seg(1)).values(), item -> matches(item, query));
        }
        return ok(page(call, found));
    }

    private Map<Long, Map<String, Object>> source(String kind) {
        return kind.equals("tracks") ? tracks : kind.equals("albums") ? albums : kind.equals("artists") ? artists : null;
    }

    private static long artistOf(Map<String, Object> item) {
        return (Long) ((List<Map<String, Object>>) item.get("artists")).get(0).get("id");
    }

    private static Object genreOf(Map<String, Object> item) {
        return item.get("genre");
    }

    /** albums/{id}/tracks|similar, artists/{id}/albums|toptracks|related, tracks/{id}/recommendations. */
    private Reply related(Call call) {
        Map<String, Object> item = call.path.size() == 3 ? source(call.seg(0)).get(Long.parseLong(call.seg(1))) : null;
        if (item == null || !call.method.equals("GET")) {
            return error(404, "Not found");
        }
        long id = (Long) item.get("id");
        switch (call.seg(0) + "/" + call.seg(2)) {
            case "albums/tracks":
                return ok(page(call, where(tracks.values(), t -> ((Map<?, ?>) t.get("album")).get("id").equals(id))));
            case "albums/similar":
                return ok(page(call, where(albums.values(), a -> !a.get("id").equals(id) && genreOf(a).equals(genreOf(item)))));
            case "artists/albums":
                // Every album here is a full album: EPs and singles, or compilations, give none.
                String filter = call.param("filter");
                boolean albumsOnly = filter == null || filter.isEmpty() || filter.equals("ALBUMS");
                return ok(page(call, where(albums.values(), a -> albumsOnly && artistOf(a) == id)));
            case "artists/toptracks":
                return ok(page(call, where(tracks.values(), t -> artistOf(t) == id)));
            case "artists/related":
                return ok(page(call, where(artists.values(), a -> !a.get("id").equals(id)
                        && Objects.equals(genreOfArtist((Long) a.get("id")), genreOfArtist(id)))));
            case "tracks/recommendations":
                Map<String, Object> result = page(call, where(tracks.values(), t -> !t.get("id").equals(id) && genreOf(t).equals(genreOf(item))));
                result.put("items", wrapped((List<Map<String, Object>>) result.get("items")));
                return ok(result);
            default:
                return error(404, "Not found");
        }
    }

    private Object genreOfArtist(long id) {
        List<Map<String, Object>> own = where(albums.values(), a -> artistOf(a) == id);
        return own.isEmpty() ? null : genreOf(own.get(0));
    }

    /** mixes/daily/track lists the mixes; mixes/{id}/items gives a mix's tracks, unpaged. */
    private Reply mix(Call call) {
        if (call.is("GET", 3) && call.seg(1).equals("daily") && call.seg(2).equals("track")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, List<Long>> mix : mixes.entrySet()) {
                List<Map<String, Object>> mixTracks = tracksOf(mix.getValue());
                list.add(obj("id", mix.getKey(), "title", "My Daily Discovery",
                        "artists", ((List<?>) mixTracks.get(0).get("artists"))));
            }
            return ok(list);
        }
        if (call.is("GET", 3) && call.seg(2).equals("items") && mixes.containsKey(call.seg(1))) {
            List<Map<String, Object>> items = tracksOf(mixes.get(call.seg(1)));
            return ok(obj("offset", 0, "limit", items.size(), "totalNumberOfItems", items.size(), "items", wrapped(items)));
        }
        return error(404, "Not found");
    }

    /** users/{uid}/favorites/{kind}[/{id}]: list (GET), add (POST with the id field), remove (DELETE). */
    private Reply favorite(Call call) {
        String kind = call.seg(3);
        List<String> ids = kind == null ? null : favorites.get(kind);
        if (ids == null) {
            return error(404, "Not found");
        }
        if (call.is("GET", 4)) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String id : ids) {
                items.add(kind.equals("playlists") ? playlists.get(id) : source(kind).get(Long.parseLong(id)));
            }
            items.removeIf(item -> item == null);
            sort(items, call.param("order"), call.param("orderDirection"));
            Map<String, Object> result = page(call, items);
            result.put("items", wrapped((List<Map<String, Object>>) result.get("items")));
            return ok(result);
        }
        if (call.is("POST", 4)) {
            String field = kind.equals("playlists") ? "uuid" : kind.substring(0, kind.length() - 1) + "Id";
            String id = call.param(field);
            boolean known = id != null && (kind.equals("playlists") ? playlists.containsKey(id) : source(kind).containsKey(Long.parseLong(id)));
            if (!known) {
                return error(404, "No such " + kind + ": " + id);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
            return ok(null);
        }
        if (call.is("DELETE", 5)) {
            return ids.remove(call.seg(4)) ? ok(null) : error(404, "Not a favourite");
        }
        return error(405, "Method not allowed");
    }

    /**
     * NAME, ARTIST, ALBUM, LENGTH and RELEASE_DATE sort by that field; DATE (and none) keeps the
     * order added. DESC reverses.
     */
    private static void sort(List<Map<String, Object>> items, String order, String direction) {
        Map<String, Function<Map<String, Object>, Comparable>> fields = Map.of(
                "NAME", item -> String.valueOf(item.containsKey("title") ? item.get("title") : item.get("name")),
                "ARTIST", item -> item.containsKey("artists") ? String.valueOf(((List<Map<String, Object>>) item.get("artists")).get(0).get("name")) : "",
                "ALBUM", item -> item.containsKey("album") ? String.valueOf(((Map<String, Object>) item.get("album")).get("title")) : "",
                "LENGTH", item -> (Integer) item.getOrDefault("duration", 0),
                "RELEASE_DATE", item -> String.valueOf(item.get("releaseDate")));
        if (order != null && fields.containsKey(order)) {
            items.sort(Comparator.comparing(fields.get(order)));
        }
        if ("DESC".equals(direction)) {
            Collections.reverse(items);
        }
    }

    /** users/{uid}/playlists: the user's own playlists (GET), or a new one (POST title, description). */
    private Reply userPlaylists(Call call) {
        if (!"playlists".equals(call.seg(2)) || call.path.size() != 3) {
            return error(404, "Not found");
        }
        if (call.method.equals("POST")) {
            String title = call.param("title");
            if (title == null || title.isEmpty()) {
                return error(400, "A title is needed");
            }
            Map<String, Object> playlist = playlist(String.format("7d1a0c52-%04d", 200 + ++created), title, USER);
            playlist.put("description", call.param("description") == null ? "" : call.param("description"));
            return ok(playlist);
        }
        List<Map<String, Object>> own = where(playlists.values(), p -> Integer.valueOf(USER).equals(p.get("owner")));
        sort(own, call.param("order"), call.param("orderDirection"));
        return ok(page(call, own));
    }

    /**
     * playlists/{uuid}: rename (POST title, description) or delete (DELETE), for the user's own.
     * playlists/{uuid}/tracks: read a page (GET, with ETag), insert trackIds at toIndex (POST) or
     * remove the entries at the comma-separated indexes (DELETE .../tracks/{indexes}); both edits
     * need the current ETag in If-None-Match, else 412.
     */
    private Reply playlistCall(Call call) {
        String uuid = call.seg(1);
        Map<String, Object> playlist = uuid == null ? null : playlists.get(uuid);
        if (playlist == null) {
            return error(404, "Playlist not found");
        }
        List<Long> entries = playlistTracks.get(uuid);
        if (call.is("GET", 2)) {
            return ok(playlist).header("ETag", etag(uuid));
        }
        if (call.is("GET", 3) && call.seg(2).equals("tracks")) {
            List<Map<String, Object>> items = tracksOf(entries);
            sort(items, call.param("order"), call.param("orderDirection"));
            return ok(page(call, items)).header("ETag", etag(uuid));
        }
        if (!Integer.valueOf(USER).equals(playlist.get("owner"))) {
            return error(403, "Not your playlist");
        }
        if (call.path.size() == 2) {
            if (call.method.equals("DELETE")) {
                playlists.remove(uuid);
                playlistTracks.remove(uuid);
                favorites.get("playlists").remove(uuid);
                return ok(null);
            }
            if (call.param("title") != null) {
                playlist.put("title", call.param("title"));
            }
            if (call.param("description") != null) {
                playlist.put("description", call.param("description"));
            }
            versions.merge(uuid, 1, Integer::sum);
            return ok(null);
        }
        if (!etag(uuid).equals(call.header("If-None-Match"))) {
            return error(412, "The playlist has changed");
        }
        if (call.is("POST", 3)) {
            List<Long> added = new ArrayList<>();
            for (String id : ids(call.param("trackIds"))) {
                if (!tracks.containsKey(Long.parseLong(id))) {
                    return error(404, "No such track: " + id);
                }
                added.add(Long.parseLong(id));
            }
            int at = Math.min(call.intParam("toIndex", entries.size()), entries.size());
            entries.addAll(at < 0 ? entries.size() : at, added);
        } else if (call.is("DELETE", 4)) {
            List<Integer> indexes = new ArrayList<>();
            for (String index : ids(call.seg(3))) {
                indexes.add(Integer.parseInt(index));
            }
            indexes.sort(Collections.reverseOrder());
            for (int index : indexes) {
                if (index >= 0 && index < entries.size()) {
                    entries.remove(index);
                }
            }
        } else {
            return error(405, "Method not allowed");
        }
        versions.merge(uuid, 1, Integer::sum);
        return ok(null);
    }

    /**
     * {group}: its sub-groups; {group}/{sub}: one of them; {group}/{sub}/{kind}: a page of what it
     * holds, the items of the genre its path names, or everything for the other groups.
     */
    private Reply browse(Call call) {
        List<Map<String, Object>> subs = groups.get(call.seg(0));
        if (subs == null || !call.method.equals("GET")) {
            return error(404, "Not found");
        }
        if (call.path.size() == 1) {
            return ok(subs);
        }
        Map<String, Object> sub = null;
        for (Map<String, Object> group : subs) {
            if (group.get("path").equals(call.seg(1))) {
                sub = group;
            }
        }
        if (sub == null) {
            return error(404, "Not found");
        }
        if (call.path.size() == 2) {
            return ok(sub);
        }
        String genre = call.seg(0).equals("genres") || call.seg(0).equals("moods") ? call.seg(1) : null;
        String kind = call.seg(2);
        List<Map<String, Object>> all;
        if (kind.equals("playlists")) {
            all = where(playlists.values(), p -> !p.containsKey("owner")
                    && (genre == null || tracks.get(playlistTracks.get(p.get("uuid")).get(0)).get("genre").equals(genre)));
        } else if (source(kind) != null) {
            all = where(source(kind).values(), item -> genre == null
                    || genre.equals(kind.equals("artists") ? genreOfArtist((Long) item.get("id")) : genreOf(item)));
        } else {
            return error(404, "Not found");
        }
        return ok(page(call, all));
    }
}
