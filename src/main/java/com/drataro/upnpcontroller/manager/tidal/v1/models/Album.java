/*
 * An album as read from the streaming service's JSON; it extends Content so that an Item can carry
 * it.
 */
package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

public class Album extends Content {
    /**
     * Boxed fields stay null when the JSON lacks their key, so unboxing them without a check can
     * throw.
     */
    private Long id;
    private String title;
    private Boolean explicit;
    private String releaseDate;
    private String audioQuality;
    /**
     * Public, unlike the other fields, so it can be reached directly as well as through
     * getMediaMetadata.
     */
    public MediaMetadata mediaMetadata;
    private List<Artist> artists;
    /**
     * Image id, turned into a URL by TidalMapper.imageUrl.
     */
    private String cover;
    private Integer numberOfVolumes;

    public Long getId() { return id; }
    public String getTitle() { return title; }
    public Boolean getExplicit() { return explicit; }
    public String getReleaseDate() { return releaseDate; }
    public String getAudioQuality() { return audioQuality; }
    public MediaMetadata getMediaMetadata() { return mediaMetadata; }
    public List<Artist> getArtists() { return artists; }
    public String getCover() { return cover; }
    public Integer getNumberOfVolumes() { return numberOfVolumes; }
}
