package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of a album list call, which holds the page under "albums".
 */
public class AlbumsModel {
    private Albums albums;

    public Albums getAlbums() { return albums; }
}
