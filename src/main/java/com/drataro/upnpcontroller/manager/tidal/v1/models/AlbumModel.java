package com.drataro.upnpcontroller.manager.tidal.v1.models;

/**
 * One entry of a favorites list, which wraps the album in "item".
 */
public class AlbumModel {
    private Album item;

    public Album getItem() { return item; }
}
