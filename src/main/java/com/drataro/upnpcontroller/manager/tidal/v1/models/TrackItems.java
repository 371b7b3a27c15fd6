package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of tracks, each wrapped in TrackModel (favorites, mixes, recommendations).
 */
public class TrackItems {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<TrackModel> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<TrackModel> getItems() { return items; }
}
