package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * A generated track list. The list call gives title, type and images; dynamic-tracks/get gives
 * its tracks.
 */
public class DynamicModel {
    private String title;
    private String type;
    private Image images;
    private Tracks tracks;

    public String getTitle() { return title; }
    public String getType() { return type; }
    public Image getImages() { return images; }
    public Tracks getTracks() { return tracks; }
}
