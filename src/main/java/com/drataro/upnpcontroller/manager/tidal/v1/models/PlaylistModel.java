package com.drataro.upnpcontroller.manager.tidal.v1.models;

/**
 * One entry of a favorites list, which wraps the playlist in "item".
 */
public class PlaylistModel {
    private Playlist item;

    public Playlist getItem() { return item; }
}
