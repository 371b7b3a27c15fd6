package com.drataro.upnpcontroller.manager.tidal.v1.models;

import java.util.List;

/**
 * Base of the typed values an Item can carry (Album, Artist, Track, Playlist). ItemAdapter reads a
 * value of an unknown type into a plain Content.
 */
public class Content {

    /**
     * The "mediaMetadata" object of albums and tracks. Its tags name the formats on offer, for
     * example "LOSSLESS" or "HIRES_LOSSLESS".
     */
    public static class MediaMetadata {
        private List<String> tags;

        public List<String> getTags() { return tags; }
    }
}
