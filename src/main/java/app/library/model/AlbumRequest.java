/*
 * Paged album request keyed by a path, with static helpers that convert between a bare album id
 * and its "album/get?album_id=" path form.
 */
package app.library.model;

import android.text.TextUtils;

public class AlbumRequest extends PagedQueryParams {
    public String composer;
    public String label;
    public String albumId;
    public boolean streamable;
    public long trackId;
    public long playlistTrackId;

    public AlbumRequest(final String path) {
        super();
        this.key = path;
    }

    /**
     * Null or empty input and paths that already carry the prefix come back unchanged, so "42"
     * becomes "album/get?album_id=42" and a second call adds no second prefix.
     */
    public static String toAlbumPath(String albumId) {
        if (TextUtils.isEmpty(albumId))
            return albumId;

        if (albumId.startsWith("album/get?album_id="))
            return albumId;

        return "album/get?album_id=" + albumId;
    }

    public static String toAlbumId(String key) {
        if (TextUtils.isEmpty(key))
            return key;

        if (key.startsWith("album/get?album_id=")) {
            // 19 is the prefix length, so "album/get?album_id=42" yields "42"; keys without the
            // prefix pass through unchanged.
            return key.substring(19);
        }
        return key;
    }
}
