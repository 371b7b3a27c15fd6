package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of albums: items from offset on, out of totalNumberOfItems.
 */
public class Albums {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<Album> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<Album> getItems() { return items; }
}
