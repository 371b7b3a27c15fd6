package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * One page of favorite artists, each wrapped in ArtistModel.
 */
public class ArtistItems {
    private Integer offset;
    private Integer totalNumberOfItems;
    private List<ArtistModel> items;

    public Integer getOffset() { return offset; }
    public Integer getTotalNumberOfItems() { return totalNumberOfItems; }
    public List<ArtistModel> getItems() { return items; }
}
