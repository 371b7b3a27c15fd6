package com.drataro.upnpcontroller.manager.veltabex.models;

public class Artist extends Content {
    private Long id;
    private String name;
    /**
     * Picture URL; image is the fallback.
     */
    private String picture;
    private Image image;
    /**
     * Read from the answer of artist/get with extra "albums".
     */
    private Albums albums;

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getPicture() { return picture; }
    public Image getImage() { return image; }
    public Albums getAlbums() { return albums; }
}
