package com.drataro.upnpcontroller.manager.veltabex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class ItemJsonTest {

    @Test
    public void mostPopularItemsAreReadAsTheContentTheirTypeNames() {
        String json = "{\"most_popular\":{\"items\":[{\"type\":\"tracks\",\"content\":{\"id\":7,\"title\":\"Song\"}},"
                + "{\"type\":\"labels\",\"content\":{\"id\":8}}]}}";
        MostPopularModel model = new Gson().fromJson(json, MostPopularModel.class);

        Content track = model.getMostPopular().getItems().get(0).getContent();
        assertEquals("Song", ((Track) track).getTitle());
        assertEquals(Content.class, model.getMostPopular().getItems().get(1).getContent().getClass());
        Item again = new Gson().fromJson(new Gson().toJson(model.getMostPopular().getItems().get(0)), Item.class);
        assertTrue(again.getContent() instanceof Track);
    }
}
