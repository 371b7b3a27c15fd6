/*
 * Converts an Item to and from a JSON object with a "type" string and a "value" object, as a Gson
 * TypeAdapter. Writing picks the nested adapter from the runtime class of the content. Reading
 * picks it from the type string, ignoring case: TRACKS, ALBUMS, ARTISTS or PLAYLISTS. Nested
 * content goes through a separate plain Gson that has no adapters registered. If "value" is read
 * before "type", or the type is unknown, the value is first parsed into a map and converted once
 * the whole object has been read.
 */
package com.drataro.upnpcontroller.manager.tidal.v1.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ItemAdapter extends TypeAdapter<Item> {
    /**
     * Plain Gson used for every nested value and for the buffered map, so nested classes are
     * handled by its default reflective adapters.
     */
    public final Gson embedded = new Gson();
    @Override
    public void write(JsonWriter out, Item value) throws IOException {
        String type = value.getType();
        Content content = value.getValue();
        out.beginObject();
        out.name("type").value(type);
        // The type string is written exactly as stored, whatever the content class. Content that
        // is none of the four known classes is written through the adapter for the base Content
        // class.
        if (content instanceof Album) {
            out.name("value");
            embedded.getAdapter(Album.class).write(out, (Album) content);
        } else if (content instanceof Artist) {
            out.name("value");
            embedded.getAdapter(Artist.class).write(out, (Artist) content);
        } else if (content instanceof Track) {
            out.name("value");
            embedded.getAdapter(Track.class).write(out, (Track) content);
        } else if (content instanceof Playlist) {
            out.name("value");
            embedded.getAdapter(Playlist.class).write(out, (Playlist) content);
        } else {
            out.name("value");
            embedded.getAdapter(Content.class).write(out, content);
        }
        out.endObject();
    }

    @Override
    public Item read(JsonReader in) throws IOException {
        Item item = new Item();
        in.beginObject();
        String type = null;
        // Holds "value" when it appears before "type", so it can be typed once the type is known
        Map<String, Object> rawOverride = null;
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "type":
                    type = in.nextString();
                    item.setType(type);
                    break;
                case "value":
                    // While "type" has not been seen yet, type is null and none of these checks
                    // match, so a leading "value" falls through to the map branch below.
                    if ("TRACKS".equalsIgnoreCase(type)) {
                        item.setValue(embedded.getAdapter(Track.class).read(in));
                    } else if ("ALBUMS".equalsIgnoreCase(type)) {
                        item.setValue(embedded.getAdapter(Album.class).read(in));
                    } else if ("ARTISTS".equalsIgnoreCase(type)) {
                        item.setValue(embedded.getAdapter(Artist.class).read(in));
                    } else if ("PLAYLISTS".equalsIgnoreCase(type)) {
                        item.setValue(embedded.getAdapter(Playlist.class).read(in));
                    } else {
                        // Also reached for a type outside the four known names; other fields of
                        // the object are skipped by the default branch.
                        rawOverride = embedded.fromJson(in, new TypeToken<HashMap<String, Object>>() {}.getType());
                    }
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        // The object is closed by now, so type holds its final value. The buffered map is turned
        // back into JSON and parsed with the adapter for that type. For example
        // {"value":{...},"type":"albums"} is buffered first and then becomes an Album here; an
        // unknown type becomes a Content.
        if (rawOverride != null && item.getValue() == null) {
            String json = embedded.toJson(rawOverride);
            if ("TRACKS".equalsIgnoreCase(type)) {
                item.setValue(embedded.getAdapter(Track.class).fromJson(json));
            } else if ("ALBUMS".equalsIgnoreCase(type)) {
                item.setValue(embedded.getAdapter(Album.class).fromJson(json));
            } else if ("ARTISTS".equalsIgnoreCase(type)) {
                item.setValue(embedded.getAdapter(Artist.class).fromJson(json));
            } else if ("PLAYLISTS".equalsIgnoreCase(type)) {
                item.setValue(embedded.getAdapter(Playlist.class).fromJson(json));
            } else {
                item.setValue(embedded.getAdapter(Content.class).fromJson(json));
            }
        }
        return item;
    }
}
