/*
 * Album list request whose constructor stores the key and always fixes the source to ALBUM; the
 * other fields keep their default values.
 */
package app.library.model;

public class AlbumListRequest extends ContentRequest {
    public int trackCount;
    public long duration;
    public String albumTitle;

    public AlbumListRequest(final String key) {
        super(key, ContentRequest.ListSource.ALBUM);
    }
}
