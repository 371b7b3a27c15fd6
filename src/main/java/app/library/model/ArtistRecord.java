/*
 * An ARTIST-type request that adds a numeric artist id to the label passed to VeltabexRequest.
 */
package app.library.model;

public class ArtistRecord extends VeltabexRequest {
  public long artistId;

  public ArtistRecord(String label) {
    super(label, ContentType.ARTIST);
  }
}
