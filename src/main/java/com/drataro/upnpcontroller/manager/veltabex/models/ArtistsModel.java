package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of a artist list call, which holds the page under "artists".
 */
public class ArtistsModel {
    private Artists artists;

    public Artists getArtists() { return artists; }
}
