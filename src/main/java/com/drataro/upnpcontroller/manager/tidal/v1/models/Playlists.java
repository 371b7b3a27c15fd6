package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of playlists: items from offset on, out of totalNumberOfItems.
 */
public class Playlists {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<Playlist> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<Playlist> getItems() { return items; }
}
