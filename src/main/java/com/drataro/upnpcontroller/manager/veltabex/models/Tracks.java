package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * One page of tracks: items from offset on, out of total.
 */
public class Tracks {
    private Integer offset;
    private Integer total;
    private List<Track> items;

    public Integer getOffset() { return offset; }
    public Integer getTotal() { return total; }
    public List<Track> getItems() { return items; }
}
