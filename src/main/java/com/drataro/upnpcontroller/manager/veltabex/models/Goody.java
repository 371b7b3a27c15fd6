package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * An extra that comes with an album, such as a PDF booklet.
 */
public class Goody {
    private String url;

    public String getUrl() { return url; }
}
