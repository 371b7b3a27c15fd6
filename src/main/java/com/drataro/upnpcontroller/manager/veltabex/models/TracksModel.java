package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Answer of a track list call, which holds the page under "tracks".
 */
public class TracksModel {
    private Tracks tracks;

    public Tracks getTracks() { return tracks; }
}
