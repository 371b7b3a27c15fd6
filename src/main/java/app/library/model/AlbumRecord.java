/*
 * An ALBUM-type request that adds a title and year to the label passed to VeltabexRequest.
 */
package app.library.model;

public class AlbumRecord extends VeltabexRequest {
  public String albumTitle;
  public int albumYear;

  public AlbumRecord(String label) {
    super(label, ContentType.ALBUM);
  }
}
