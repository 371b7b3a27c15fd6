/*
 * A track as read from the streaming service's JSON; it extends Content so that an Item can carry
 * it. Every field except mediaMetadata is private and is read through a getter.
 */
package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

public class Track extends Content {
    private Long id;
    private String title;
    private String version;
    /**
     * Boxed, so a missing flag is null rather than false, and unboxing it throws.
     */
    private Boolean allowStreaming;
    private Album album;
    private List<Artist> artists;
    /**
     * Track and volume numbers are boxed too and stay null when absent.
     */
    private Integer trackNumber;
    private Integer volumeNumber;
    /**
     * Length in seconds.
     */
    private Integer duration;
    /**
     * Kept as the raw JSON string; nothing here parses it into a date.
     */
    private String streamStartDate;
    private String audioQuality;
    public MediaMetadata mediaMetadata;

    public Long getId() { return id; }
    public String getTitle() { return title; }
    public String getVersion() { return version; }
    public Boolean getAllowStreaming() { return allowStreaming; }
    public Album getAlbum() { return album; }
    public List<Artist> getArtists() { return artists; }
    public Integer getTrackNumber() { return trackNumber; }
    public Integer getVolumeNumber() { return volumeNumber; }
    public Integer getDuration() { return duration; }
    public String getStreamStartDate() { return streamStartDate; }
    public String getAudioQuality() { return audioQuality; }
    public MediaMetadata getMediaMetadata() { return mediaMetadata; }
}
