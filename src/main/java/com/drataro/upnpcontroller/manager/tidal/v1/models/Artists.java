package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of artists: items from offset on, out of totalNumberOfItems.
 */
public class Artists {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<Artist> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<Artist> getItems() { return items; }
}
