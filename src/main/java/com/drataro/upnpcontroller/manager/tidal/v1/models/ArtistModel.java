package com.drataro.upnpcontroller.manager.tidal.v1.models;

/**
 * One entry of a favorites list, which wraps the artist in "item".
 */
public class ArtistModel {
    private Artist item;

    public Artist getItem() { return item; }
}
