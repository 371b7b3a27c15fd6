package com.drataro.upnpcontroller.manager.tidal.v1.models;

public class Playlist extends Content {
    private String uuid;
    private String title;
    /**
     * Image id, turned into a URL by TidalMapper.imageUrl.
     */
    private String image;

    public String getUuid() { return uuid; }
    public String getTitle() { return title; }
    public String getImage() { return image; }
}
