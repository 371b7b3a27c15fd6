package com.plutinosoft.platinum;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Stands in for the Platinum UPnP SDK's MediaObject (not served anywhere): one DIDL-Lite item or
 * container, parsed from its DIDL-Lite text.
 */
public class MediaObject {
    private String objectId;
    private String parentId;
    private String objectType;
    private String title;
    private String album;
    private String albumArt;
    private String radioNPAlbumArt;
    private String date;
    private String itemURI;
    private String resolution;
    private int track;
    private int duration;
    private String didl;
    private final ArrayList<String> artists = new ArrayList<>();
    private final ArrayList<String> albumArtists = new ArrayList<>();
    private final ArrayList<String> genres = new ArrayList<>();

    /**
     * Parses the first item or container of a DIDL-Lite document; null when there is none or the
     * text is not well-formed.
     */
    public static MediaObject getMediaObjectFromDIDL(String didl) {
        if (didl == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(didl));
            MediaObject object = null;
            String creator = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && object != null
                        && ("item".equals(parser.getName()) || "container".equals(parser.getName()))) {
                    break;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (object == null) {
                    if ("item".equals(name) || "container".equals(name)) {
                        object = new MediaObject();
                        object.didl = didl;
                        object.objectId = parser.getAttributeValue(null, "id");
                        object.parentId = parser.getAttributeValue(null, "parentID");
                    }
                    continue;
                }
                if ("res".equals(name) && object.itemURI == null) {
                    object.duration = parseDuration(parser.getAttributeValue(null, "duration"));
                    object.resolution = parser.getAttributeValue(null, "resolution");
                    object.itemURI = parser.nextText().trim();
                    continue;
                }
                String role = parser.getAttributeValue(null, "role");
                switch (name) {
                    case "title": object.title = parser.nextText().trim(); break;
                    case "class": object.objectType = parser.nextText().trim(); break;
                    case "album": object.album = parser.nextText().trim(); break;
                    case "albumArtURI": object.albumArt = parser.nextText().trim(); break;
                    case "icon": object.radioNPAlbumArt = parser.nextText().trim(); break;
                    case "date": object.date = parser.nextText().trim(); break;
                    case "genre": object.genres.add(parser.nextText().trim()); break;
                    case "creator": creator = parser.nextText().trim(); break;
                    case "originalTrackNumber": object.track = parseInt(parser.nextText()); break;
                    case "artist":
                        if ("AlbumArtist".equalsIgnoreCase(role)) {
                            object.albumArtists.add(parser.nextText().trim());
                        } else {
                            object.artists.add(parser.nextText().trim());
                        }
                        break;
                    default: break;
                }
            }
            // dc:creator stands for the artist when no upnp:artist is given
            if (object != null && object.artists.isEmpty() && creator != null) {
                object.artists.add(creator);
            }
            return object;
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
    }

    /**
     * "h:mm:ss[.fff]" to whole seconds; 0 when absent or malformed.
     */
    private static int parseDuration(String value) {
        if (value == null) {
            return 0;
        }
        int seconds = 0;
        for (String part : value.split("\\.")[0].split(":")) {
            seconds = seconds * 60 + parseInt(part);
        }
        return seconds;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String[] arrayOf(ArrayList<String> list) {
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }

    public String getObjectId() {
        return objectId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getRadioNPAlbumArt() {
        return radioNPAlbumArt;
    }

    public String getDate() {
        return date;
    }

    public String getItemURI() {
        return itemURI;
    }

    public String getResolution() {
        return resolution;
    }

    public int getTrack() {
        return track;
    }

    public int getDuration() {
        return duration;
    }

    public String getDIDL() {
        return didl;
    }

    public String[] getArtist() {
        return arrayOf(artists);
    }

    public String[] getAlbumArtist() {
        return arrayOf(albumArtists);
    }

    public String[] getGenre() {
        return arrayOf(genres);
    }
}
