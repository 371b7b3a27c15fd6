package com.drataro.upnpcontroller.manager.tidal.v1.models;

public class Artist extends Content {
    private Long id;
    private String name;
    /**
     * Image id, turned into a URL by TidalMapper.imageUrl.
     */
    private String picture;

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getPicture() { return picture; }
}
