package com.drataro.upnpcontroller.manager.veltabex.models;

/**
 * Kinds of featured list. value is sent as the "type" of album/getFeatured and playlist/getFeatured
 * and is stored in the browse history, so every value must stay unique.
 */
public enum EFeaturedType {
    BEST_SELLERS("best-sellers"),
    EDITOR_PICKS("editor-picks"),
    EDITOR_PICKS_PLAYLIST("editor-picks-playlist"),
    MOST_STREAMED("most-streamed"),
    NEW_RELEASES("new-releases"),
    PRESS_AWARDS("press-awards");

    public final String value;

    EFeaturedType(String value) {
        this.value = value;
    }

    /**
     * Matches the value exactly. An unknown or null value returns null.
     */
    public static EFeaturedType fromValue(String value) {
        for (EFeaturedType featuredType : values()) {
            if (featuredType.getValue().equals(value)) {
                return featuredType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
