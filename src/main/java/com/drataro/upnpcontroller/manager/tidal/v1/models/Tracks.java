package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of tracks: items from offset on, out of totalNumberOfItems.
 */
public class Tracks {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<Track> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<Track> getItems() { return items; }
}
