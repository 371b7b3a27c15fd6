package app.library.model;

public class PlaylistFilterRequest extends ContentRequest {
  public String playlistUuid;

  public PlaylistFilterRequest(String name) {
    super(name, ListSource.PLAYLIST);

  }

  /**
   * The one-argument form leaves playlistUuid null, and source is always PLAYLIST.
   */
  public PlaylistFilterRequest(String name, String playlistUuid) {
    super(name, ListSource.PLAYLIST);
    this.playlistUuid = playlistUuid;
  }
}
