/*
 * Veltabex request whose constructor always sets contentType to PLAYLIST.
 */
package app.library.model;

public class PlaylistRequest extends VeltabexRequest {
    public long playlistId;

    public PlaylistRequest(final String type) {
        super(type, ContentType.PLAYLIST);
    }
}
