package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of favorite albums, each wrapped in AlbumModel.
 */
public class AlbumItems {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<AlbumModel> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<AlbumModel> getItems() { return items; }
}
