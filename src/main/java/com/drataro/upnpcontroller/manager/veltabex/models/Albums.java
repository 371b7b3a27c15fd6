package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

/**
 * One page of albums: items from offset on, out of total.
 */
public class Albums {
    private Integer offset;
    private Integer total;
    private List<Album> items;

    public Integer getOffset() { return offset; }
    public Integer getTotal() { return total; }
    public List<Album> getItems() { return items; }
}
