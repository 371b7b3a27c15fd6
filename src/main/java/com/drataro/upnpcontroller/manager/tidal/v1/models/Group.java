package com.drataro.upnpcontroller.manager.tidal.v1.models;

/**
 * A browse section. path is its sub-group, and the has* flags tell which lists it offers.
 */
public class Group {
    private String name;
    private String path;
    private boolean hasPlaylists;
    private boolean hasArtists;
    private boolean hasAlbums;
    private boolean hasTracks;

    public String getName() { return name; }
    public String getPath() { return path; }
    public boolean getHasPlaylists() { return hasPlaylists; }
    public boolean getHasArtists() { return hasArtists; }
    public boolean getHasAlbums() { return hasAlbums; }
    public boolean getHasTracks() { return hasTracks; }
}
