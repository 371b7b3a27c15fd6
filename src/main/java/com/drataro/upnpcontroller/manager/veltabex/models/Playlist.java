/*
 * Playlist entry as read by Gson; every field is boxed, so a key missing from the answer leaves it
 * null.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

public class Playlist {
    private Long id;
    private String name;
    /**
     * Creation time.
     */
    private Long created_at;
    /**
     * Takes the "images300" key as a list of strings, and is null when the key is absent.
     */
    private List<String> images300;
    /**
     * Read from the answer of playlist/get with extra "tracks".
     */
    private Tracks tracks;

    public Long getId() { return id; }
    public String getName() { return name; }
    public Long getCreatedAt() { return created_at; }
    public List<String> getImages300() { return images300; }
    public Tracks getTracks() { return tracks; }
}
