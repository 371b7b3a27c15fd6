package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * One page of genres: items from offset on, out of total.
 */
public class Genres {
    private Integer offset;
    private Integer total;
    private List<Genre> items;

    public Integer getOffset() { return offset; }
    public Integer getTotal() { return total; }
    public List<Genre> getItems() { return items; }
}
