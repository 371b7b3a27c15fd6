/*
 * Gson model for a response that can carry a track under either "item" or "track"; getAnyData
 * returns track when it is present and item otherwise.
 */
package com.drataro.upnpcontroller.manager.tidal.v1.models;

import com.google.gson.annotations.SerializedName;

public class TrackModel {
    @SerializedName("item")
    private Track item;
    @SerializedName("track")
    private Track track;
    public Track getAnyData() {
        return track == null ? item : track;
    }
    public Track getItem() { return item; }
    public Track getTrack() { return track; }
    public void setItem(Track item) { this.item = item; }
    public void setTrack(Track track) { this.track = track; }
}
