package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * One page of artists: items from offset on, out of total.
 */
public class Artists {
    private Integer offset;
    private Integer total;
    private List<Artist> items;

    public Integer getOffset() { return offset; }
    public Integer getTotal() { return total; }
    public List<Artist> getItems() { return items; }
}
