package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * One page of playlists: items from offset on, out of total.
 */
public class Playlists {
    private Integer offset;
    private Integer total;
    private List<Playlist> items;

    public Integer getOffset() { return offset; }
    public Integer getTotal() { return total; }
    public List<Playlist> getItems() { return items; }
}
