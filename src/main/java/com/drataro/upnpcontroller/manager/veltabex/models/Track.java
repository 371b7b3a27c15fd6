/*
 * Track as read by Gson from a track page or a most-popular item, which Item.Adapter picks for the
 * type "tracks". It nests its Album and two People, and inherits the favorite and purchase times
 * from Content.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

public class Track extends Content {
    private Long id;
    private String title;
    private String version;
    /**
     * The entry's own id within a playlist; set only in playlist track lists.
     */
    private Long playlist_track_id;
    /**
     * A nested object, null when the answer does not include it.
     */
    private Album album;
    private People performer;
    private People composer;
    private Boolean streamable;
    /**
     * Length in seconds.
     */
    private Integer duration;
    private Integer track_number;
    private Integer media_number;
    private Boolean hires;
    private Integer maximum_bit_depth;
    private Double maximum_sampling_rate;
    private String work;

    public Long getId() { return id; }
    public String getTitle() { return title; }
    public String getVersion() { return version; }
    public Long getPlaylistTrackId() { return playlist_track_id; }
    public Album getAlbum() { return album; }
    public People getPerformer() { return performer; }
    public People getComposer() { return composer; }
    /**
     * Returns the boxed value, null when the key is absent, so unboxing it can throw.
     */
    public Boolean isStreamable() { return streamable; }
    public Integer getDuration() { return duration; }
    public Integer getTrackNumber() { return track_number; }
    public Integer getMediaNumber() { return media_number; }
    public Boolean isHires() { return hires; }
    public Integer getMaximumBitDepth() { return maximum_bit_depth; }
    public Double getMaximumSamplingRate() { return maximum_sampling_rate; }
    public String getWork() { return work; }
}
