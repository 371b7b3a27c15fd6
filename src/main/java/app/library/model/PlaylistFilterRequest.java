package app.library.model;

public class PlaylistFilterRequest extends ContentRequest {
  public String seedName;

  public PlaylistFilterRequest(String name) {
    super(name, ListSource.PLAYLIST);

  }

  /**
   * The one-argument form leaves seedName null, and source is always PLAYLIST.
   */
  public PlaylistFilterRequest(String name, String seedName) {
    super(name, ListSource.PLAYLIST);
    this.seedName = seedName;
  }
}
