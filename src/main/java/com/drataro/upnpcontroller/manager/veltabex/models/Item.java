package com.drataro.upnpcontroller.manager.veltabex.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * One entry of a mixed list such as the most popular results: {"type": "albums", "content": {...}}.
 * The content is read into the class that the type names; other types give a plain Content.
 */
@JsonAdapter(Item.Adapter.class)
public class Item {
    private String type;
    private Content content;

    public Content getContent() { return content; }

    /**
     * Type names are the ones the favorites calls take ("albums", "artists", "tracks"), matched
     * case-insensitively.
     */
    static Class<? extends Content> contentClass(String type) {
        if ("albums".equalsIgnoreCase(type)) return Album.class;
        if ("artists".equalsIgnoreCase(type)) return Artist.class;
        if ("tracks".equalsIgnoreCase(type)) return Track.class;
        return Content.class;
    }

    public static class Adapter implements JsonDeserializer<Item>, JsonSerializer<Item> {
        @Override
        public Item deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            Item item = new Item();
            JsonElement type = object.get("type");
            item.type = type != null && type.isJsonPrimitive() ? type.getAsString() : null;
            item.content = context.deserialize(object.get("content"), contentClass(item.type));
            return item;
        }

        @Override
        public JsonElement serialize(Item src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("type", src.type);
            if (src.content != null) {
                object.add("content", context.serialize(src.content, src.content.getClass()));
            }
            return object;
        }
    }
}
