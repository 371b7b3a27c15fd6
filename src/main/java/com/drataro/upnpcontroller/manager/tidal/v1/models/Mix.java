package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;
import java.util.Map;

public class Mix {
    private String id;
    private String title;
    private List<Artist> artists;
    /**
     * Keyed by size; "M" is the one shown.
     */
    private Map<String, Image> mixImages;
    /**
     * Image URLs keyed by size, the fallback for mixImages.
     */
    private Map<String, String> images;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public List<Artist> getArtists() { return artists; }
    public Map<String, Image> getMixImages() { return mixImages; }
    public Map<String, String> getImages() { return images; }
}
