package com.drataro.upnpcontroller.manager.tidal.v1.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class TopHitsJsonTest {

    @Test
    public void topHitsKeepTheirContentTypeThroughARoundTrip() {
        String json = "{\"topHits\":[{\"value\":{\"id\":5,\"title\":\"LP\"},\"type\":\"ALBUMS\"},"
                + "{\"type\":\"PLAYLISTS\",\"value\":{\"uuid\":\"u-1\"}}]}";
        Gson gson = new Gson();
        TopHitsModel again = gson.fromJson(gson.toJson(gson.fromJson(json, TopHitsModel.class)), TopHitsModel.class);

        assertEquals("LP", ((Album) again.getTopHits().get(0).getValue()).getTitle());
        assertTrue(again.getTopHits().get(1).getValue() instanceof Playlist);
        assertEquals("u-1", ((Playlist) again.getTopHits().get(1).getValue()).getUuid());
    }
}
