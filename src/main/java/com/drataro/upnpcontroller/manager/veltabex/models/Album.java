/*
 * Album entry that Gson fills from the service's JSON, and that Item.Adapter picks for the type
 * "albums"; each snake_case field takes the key of the same name. Since every field is boxed or an
 * object, a key the answer lacks stays null.
 */
package com.drataro.upnpcontroller.manager.veltabex.models;

import java.util.List;

public class Album extends Content {
    private String id;
    private String title;
    private Boolean parental_warning;
    private Image image;
    private Artist artist;
    private Boolean hires;
    /**
     * Release time in seconds since 1970.
     */
    private Long released_at;
    private Integer maximum_bit_depth;
    private Double maximum_sampling_rate;
    private Integer media_count;
    private List<Goody> goodies;
    private List<String> genres_list;
    private Genre genre;
    /**
     * Read from the answer of album/get.
     */
    private Tracks tracks;

    public String getId() { return id; }
    public String getTitle() { return title; }
    /**
     * Returns the Boolean as read, so it is null when the key is absent, and unboxing it in a
     * condition then throws.
     */
    public Boolean isParentalWarning() { return parental_warning; }
    public Image getImage() { return image; }
    public Artist getArtist() { return artist; }
    public Boolean isHires() { return hires; }
    public Long getReleasedAt() { return released_at; }
    public Integer getMaximumBitDepth() { return maximum_bit_depth; }
    public Double getMaximumSamplingRate() { return maximum_sampling_rate; }
    public Integer getMediaCount() { return media_count; }
    public List<Goody> getGoodies() { return goodies; }
    public List<String> getGenresList() { return genres_list; }
    public Genre getGenre() { return genre; }
    public Tracks getTracks() { return tracks; }
}
