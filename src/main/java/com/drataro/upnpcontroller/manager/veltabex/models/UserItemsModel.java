package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * The user's favorites or purchases. A list is absent when the call asked for another type.
 */
public class UserItemsModel {
    private Albums albums;
    private Artists artists;
    private Tracks tracks;

    public Albums getAlbums() { return albums; }
    public Artists getArtists() { return artists; }
    public Tracks getTracks() { return tracks; }
}
