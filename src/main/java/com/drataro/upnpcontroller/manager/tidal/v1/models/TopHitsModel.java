package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.ArrayList;

/**
 * Answer of search/top-hits: a page per kind, plus the best matches of any kind in topHits.
 */
public class TopHitsModel {
    private Artists artists;
    private Albums albums;
    private Tracks tracks;
    private ArrayList<Item> topHits;

    public Artists getArtists() { return artists; }
    public Albums getAlbums() { return albums; }
    public Tracks getTracks() { return tracks; }
    public ArrayList<Item> getTopHits() { return topHits; }
}
