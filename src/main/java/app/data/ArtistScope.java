/*
 * Artist scope choices, album artist or song artist, coded 0 and 1.
 */
package app.data;

public enum ArtistScope {
  ALBUM_ARTIST(0),
  SONG_ARTIST(1);

  public int code;

  ArtistScope(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
