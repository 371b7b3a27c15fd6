package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of favorite playlists, each wrapped in PlaylistModel.
 */
public class PlaylistItems {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<PlaylistModel> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<PlaylistModel> getItems() { return items; }
}
