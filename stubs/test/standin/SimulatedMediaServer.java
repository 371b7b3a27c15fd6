/*
 * Builds a fixed folder tree of tracks and answers browse and search over it with DIDL-Lite
 * objects paged from that tree. A local HTTP listener serves each album's art as a one-colour
 * JPEG. The tree can also be written into an SQLite library database. The MinimServer variant also
 * counts the rescan POSTs its listener receives, and it offers no database.
 */
package standin;

import com.plutinosoft.platinum.DeviceData;
import com.plutinosoft.platinum.MediaObject;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the media server that the native library platinum-jni browses: a small folder
 * tree of tracks, each object described in DIDL-Lite, with UPnP ContentDirectory browse and
 * search over it; each album's art, one solid colour made from the album, served as a JPEG by a
 * listener on this machine; the music server's own settings and firmware; or a MinimServer (minimServer).
 */
public class SimulatedMediaServer {
    public static final String BASE = "http://127.0.0.1:49153";
    /** The server's model and firmware, and what the model offers (see SimulatedRenderer.MODELS). */
    final String model;
    String firmware = "5.1";
    final List<String> features = Arrays.asList("Server", "NetworkLED", "FPBrightness", "Rescan", "SMB", "Database");
    public final DeviceData device;
    /** A newer firmware on offer; its answers come as the server's detail messages. */
    final SimulatedFirmware update = new SimulatedFirmware(firmware, "5.2",
            (key, value) -> SimulatedRenderer.device(l -> l.onDetailChanged(key, value)));
    /** The server's own settings (name, front panel, LED, SMB) and the library rescans asked of it. */
    final Map<String, String> settings = new HashMap<>(Map.of("ServerFPBrightness", "0", "ServerNetworkLED", "true",
            "SMBEnable", "false"));
    int rescans;
    /** Serves the albums' art (/art/<id>.jpg) and takes a MinimServer's rescan POSTs, on this machine. */
    final HttpServer listener;
    /** The version of the library database the server offers (0: none). */
    int dbVersion = 3;

    /** One object of the tree. */
    static final class Node {
        final String id, parentId, title, upnpClass, artist, album, genre, date;
        final int track, seconds;
        final List<Node> children = new ArrayList<>();

        Node(String id, String parentId, String title, String upnpClass, String artist, String album,
             String genre, String date, int track, int seconds) {
            this.id = id;
            this.parentId = parentId;
            this.title = title;
            this.upnpClass = upnpClass;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.date = date;
            this.track = track;
            this.seconds = seconds;
        }

        boolean isItem() {
            return upnpClass.startsWith("object.item");
        }
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();

    public SimulatedMediaServer() {
        this("Example One Music Server", BASE, null);
    }

    /**
     * A MinimServer: the app posts "rescan" to the port below its description's, where a listener
     * on this machine counts each one. It offers no library database.
     */
    static SimulatedMediaServer minimServer() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SimulatedMediaServer server = new SimulatedMediaServer("MinimServer",
                "http://127.0.0.1:" + (http.getAddress().getPort() + 1), http);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean rescan = "POST".equals(exchange.getRequestMethod()) && "rescan".equals(body);
            if (rescan) {
                server.rescans++;
            }
            exchange.sendResponseHeaders(rescan ? 200 : 400, -1);
            exchange.close();
        });
        server.dbVersion = 0;
        return server;
    }

    SimulatedMediaServer(String model, String base, HttpServer http) {
        try {
            listener = http != null ? http : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        listener.createContext("/art/", exchange -> {
            String id = exchange.getRequestURI().getPath().replaceAll("^/art/|\\.jpg$", "");
            Node album = nodes.get(id);
            byte[] jpeg = album == null ? null : art(album.title);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(jpeg == null ? 404 : 200, jpeg == null ? -1 : jpeg.length);
            if (jpeg != null) {
                exchange.getResponseBody().write(jpeg);
            }
            exchange.close();
        });
        listener.start();
        this.model = model;
        device = new DeviceData("uuid:standin-server-1", "Stand-in Library", model, "Stand-in",
                base + "/icon.png", base + "/description.xml");
        container("0", "-1", "Root", "object.container");
        container("0$1", "0", "Albums", "object.container.storageFolder");
        container("0$untagged", "0", "Untagged", "object.container.storageFolder");
        album("0$1$1", "Slate Quartet", "Kind of Slate", "Jazz", "1959-08-17",
                "So Where", 562, "Freddie Slowly", 586, "Green Blue", 337);
        album("0$1$2", "Meadow Band", "Blue Meadows", "Folk", "1971-06-22",
                "All I Want", 213, "River Song", 242);
        track("0$untagged$1", "0$untagged", "Field Recording", null, null, null, null, 0, 95);
        // a folder of more entries than the app asks for at once
        container("0$untagged$2", "0$untagged", "Field Recordings", "object.container.storageFolder");
        for (int i = 1; i <= 251; i++) {
            track("0$untagged$2$" + i, "0$untagged$2", String.format(Locale.ROOT, "Field Recording %03d", i),
                    null, null, null, null, 0, 60 + i);
        }
    }

    private Node container(String id, String parentId, String title, String upnpClass) {
        return add(new Node(id, parentId, title, upnpClass, null, null, null, null, 0, 0));
    }

    private void album(String id, String artist, String album, String genre, String date, Object... tracks) {
        add(new Node(id, "0$1", album, "object.container.album.musicAlbum", artist, album, genre, date, 0, 0));
        for (int i = 0; i < tracks.length; i += 2) {
            track(id + "$" + (i / 2 + 1), id, (String) tracks[i], artist, album, genre, date, i / 2 + 1,
                    (Integer) tracks[i + 1]);
        }
    }

    private void track(String id, String parentId, String title, String artist, String album, String genre,
                       String date, int track, int seconds) {
        add(new Node(id, parentId, title, "object.item.audioItem.musicTrack", artist, album, genre, date, track, seconds));
    }

    private Node add(Node node) {
        nodes.put(node.id, node);
        Node parent = nodes.get(node.parentId);
        if (parent != null) {
            parent.children.add(node);
        }
        return node;
    }

    public int totalMatch(String objectId) {
        Node node = nodes.get(objectId);
        return node == null ? 0 : node.children.size();
    }

    /**
     * BrowseDirectChildren: total 0 asks for all children from index on.
     */
    public MediaObject[] browse(String objectId, int index, int total) {
        Node node = nodes.get(objectId);
        if (node == null) {
            // An object id the tree does not hold gives null here, whereas a real ContentDirectory
            // Browse answers with a UPnP error (No such object).
            return null;
        }
        return page(node.children, index, total);
    }

    /**
     * Search under objectId with a UPnP search criteria string.
     */
    public MediaObject[] search(String objectId, String criteria, int index, int total) {
        Node node = nodes.get(objectId);
        if (node == null) {
            return null;
        }
        List<Node> found = new ArrayList<>();
        collect(node, new Criteria(criteria), found);
        return page(found, index, total);
    }

    /**
     * The number of objects anywhere on the server that match the criteria.
     */
    public int searchCount(String criteria) {
        List<Node> found = new ArrayList<>();
        collect(nodes.get("0"), new Criteria(criteria), found);
        return found.size();
    }

    public String searchCapabilities() {
        return "dc:title,dc:creator,upnp:artist,upnp:album,upnp:genre,upnp:class";
    }

    private void collect(Node node, Criteria criteria, List<Node> found) {
        for (Node child : node.children) {
            if (criteria.matches(child)) {
                found.add(child);
            }
            collect(child, criteria, found);
        }
    }

    private MediaObject[] page(List<Node> list, int index, int total) {
        int from = Math.max(0, Math.min(index, list.size()));
        int to = total <= 0 ? list.size() : Math.min(list.size(), from + total);
        MediaObject[] out = new MediaObject[to - from];
        for (int i = from; i < to; i++) {
            out[i - from] = MediaObject.getMediaObjectFromDIDL(didl(list.get(i)));
        }
        return out;
    }

    /** Told of each album written to the library database, with the count of all albums. */
    interface Progress {
        void onProgress(int done, int total);
    }

    /**
     * Writes the library database the app reads (app/media/MusicDatabaseHelper): one row per track
     * in SONG, DIDL and the per-song tag tables, one per album in ALBUM and the per-album tables.
     * The tree has no composer tag: a track's artist stands as its composer.
     */
    public void writeDatabase(File file, Progress progress) {
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            for (String table : new String[]{"SONG(OBJECTID TEXT, TITLE TEXT, SORTGROUP TEXT)",
                    "ALBUM(OBJECTID TEXT, TITLE TEXT, SORTGROUP TEXT)",
                    "SONG_ALBUM(OBJECTID TEXT, PARENTID TEXT, ALBUM TEXT, SORTORDER INTEGER)",
                    "ALBUM_ARTIST(OBJECTID TEXT, ARTIST TEXT)", "ARTIST(OBJECTID TEXT, ARTIST TEXT)",
                    "COMPOSER(OBJECTID TEXT, COMPOSER TEXT)", "GENRE(OBJECTID TEXT, GENRE TEXT)",
                    "ALBUM_YEAR(OBJECTID TEXT, YEAR INTEGER, DATE TEXT)", "YEAR_DATE(OBJECTID TEXT, YEAR INTEGER, DATE TEXT)",
                    "ALBUM_LAST_MOD(OBJECTID TEXT, YEAR_MONTH TEXT, DATE TEXT)", "DIDL(OBJECTID TEXT, DIDL TEXT)",
                    "UPDATE_VERSION(VERSION_COUNT INTEGER, DATE TEXT)"}) {
                db.execSQL("CREATE TABLE " + table);
            }
            insert(db, "UPDATE_VERSION", "VERSION_COUNT", dbVersion, "DATE", "2026-12-01");
            int done = 0;
            int albums = 0;
            for (Node n : nodes.values()) {
                albums += n.upnpClass.startsWith("object.container.album") ? 1 : 0;
            }
            for (Node n : nodes.values()) {
                boolean album = n.upnpClass.startsWith("object.container.album");
                if (n.isItem() || album) {
                    String group = n.title.substring(0, 1).toUpperCase(Locale.ROOT);
                    insert(db, n.isItem() ? "SONG" : "ALBUM", "OBJECTID", n.id, "TITLE", n.title, "SORTGROUP", group);
                    insert(db, "DIDL", "OBJECTID", n.id, "DIDL", didl(n));
                    if (n.date != null) {
                        insert(db, album ? "ALBUM_YEAR" : "YEAR_DATE", "OBJECTID", n.id,
                                "YEAR", Integer.parseInt(n.date.substring(0, 4)), "DATE", n.date);
                    }
                }
                if (album) {
                    insert(db, "ALBUM_ARTIST", "OBJECTID", n.id, "ARTIST", n.artist);
                    insert(db, "ALBUM_LAST_MOD", "OBJECTID", n.id, "YEAR_MONTH", "2026-12", "DATE", "2026-12-01");
                    progress.onProgress(++done, albums);
                } else if (n.isItem() && n.album != null) {
                    insert(db, "SONG_ALBUM", "OBJECTID", n.id, "PARENTID", n.parentId, "ALBUM", n.album, "SORTORDER", n.track);
                    insert(db, "ARTIST", "OBJECTID", n.id, "ARTIST", n.artist);
                    insert(db, "COMPOSER", "OBJECTID", n.id, "COMPOSER", n.artist);
                    insert(db, "GENRE", "OBJECTID", n.id, "GENRE", n.genre);
                }
            }
        } finally {
            db.close();
        }
    }

    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }

    /** An album's art: a small JPEG of one colour, made from the album's title. */
    static byte[] art(String album) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, album.hashCode() & 0xffffff);
        image.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The object as a DIDL-Lite document, as a ContentDirectory Browse returns it.
     */
    String didl(Node n) {
        StringBuilder b = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        String tag = n.isItem() ? "item" : "container";
        b.append('<').append(tag).append(" id=\"").append(esc(n.id)).append("\" parentID=\"").append(esc(n.parentId))
                .append("\" restricted=\"1\"");
        if (!n.isItem()) {
            b.append(" childCount=\"").append(n.children.size()).append('"');
        }
        b.append('>');
        b.append("<dc:title>").append(esc(n.title)).append("</dc:title>");
        b.append("<upnp:class>").append(n.upnpClass).append("</upnp:class>");
        if (n.artist != null) {
            b.append("<dc:creator>").append(esc(n.artist)).append("</dc:creator>");
            b.append("<upnp:artist>").append(esc(n.artist)).append("</upnp:artist>");
            b.append("<upnp:artist role=\"AlbumArtist\">").append(esc(n.artist)).append("</upnp:artist>");
        }
        if (n.album != null) {
            b.append("<upnp:album>").append(esc(n.album)).append("</upnp:album>");
            String art = n.isItem() ? n.parentId : n.id;
            b.append("<upnp:albumArtURI>http://127.0.0.1:").append(listener.getAddress().getPort()).append("/art/").append(esc(art)).append(".jpg</upnp:albumArtURI>");
        }
        if (n.genre != null) {
            b.append("<upnp:genre>").append(esc(n.genre)).append("</upnp:genre>");
        }
        if (n.date != null) {
            b.append("<dc:date>").append(n.date).append("</dc:date>");
        }
        if (n.isItem()) {
            if (n.track > 0) {
                b.append("<upnp:originalTrackNumber>").append(n.track).append("</upnp:originalTrackNumber>");
            }
            b.append(String.format(Locale.US, "<res duration=\"%d:%02d:%02d.000\" protocolInfo=\"http-get:*:audio/flac:*\">",
                    n.seconds / 3600, n.seconds / 60 % 60, n.seconds % 60));
            b.append(BASE).append("/media/").append(esc(n.id)).append(".flac</res>");
        }
        b.append("</").append(tag).append("></DIDL-Lite>");
        return b.toString();
    }

    /**
     * UPnP search criteria: "*", or relations (contains, doesNotContain, derivedfrom, =, !=,
     * exists) on dc:title, dc:creator, upnp:artist, upnp:album, upnp:genre and upnp:class, joined
     * with and/or and parentheses.
     */
    static final class Criteria {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private Node node;

        Criteria(String text) {
            String s = text == null ? "*" : text.trim();
            for (int i = 0; i < s.length(); ) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    StringBuilder v = new StringBuilder("\"");
                    for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                        if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                            i++;
                        }
                        v.append(s.charAt(i));
                    }
                    tokens.add(v.toString());
                    i++;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()\"".indexOf(s.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        boolean matches(Node n) {
            node = n;
            pos = 0;
            return tokens.isEmpty() || or();
        }

        private boolean or() {
            boolean v = and();
            while (pos < tokens.size() && "or".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                v |= and();
            }
            return v;
        }

        private boolean and() {
            boolean v = factor();
            while (pos < tokens.size() && "and".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                v &= factor();
            }
            return v;
        }

        private boolean factor() {
            String t = tokens.get(pos++);
            if (t.equals("(")) {
                boolean v = or();
                pos++; // ")"
                return v;
            }
            if (t.equals("*")) {
                return true;
            }
            String op = tokens.get(pos++);
            String value = tokens.get(pos++);
            value = value.startsWith("\"") ? value.substring(1) : value;
            String prop = property(t);
            String p = prop == null ? "" : prop.toLowerCase(Locale.ROOT);
            String v = value.toLowerCase(Locale.ROOT);
            // Only these relations are recognised. The UPnP relational operators <, <=, > and >=
            // fall to the default and match nothing in this stub, whereas a real ContentDirectory
            // compares values with them.
            switch (op) {
                case "contains": return p.contains(v);
                case "doesNotContain": return !p.contains(v);
                case "derivedfrom": return p.startsWith(v);
                case "=": return p.equals(v);
                case "!=": return !p.equals(v);
                case "exists": return (prop != null) == Boolean.parseBoolean(value);
                default: return false;
            }
        }

        private String property(String name) {
            switch (name) {
                case "dc:title": return node.title;
                case "dc:creator":
                case "upnp:artist": return node.artist;
                case "upnp:album": return node.album;
                case "upnp:genre": return node.genre;
                case "upnp:class": return node.upnpClass;
                default: return null;
            }
        }
    }
}
