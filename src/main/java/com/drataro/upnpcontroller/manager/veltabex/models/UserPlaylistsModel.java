/*
 * Answer holding a playlist page under the "playlists" key, as Gson reads it.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

public class UserPlaylistsModel {
    private Playlists playlists;

    public Playlists getPlaylists() { return playlists; }
}
