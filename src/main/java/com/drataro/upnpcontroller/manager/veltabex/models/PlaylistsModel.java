package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of a playlist list call, which holds the page under "playlists".
 */
public class PlaylistsModel {
    private Playlists playlists;

    public Playlists getPlaylists() { return playlists; }
}
