/*
 * Now-playing image choices, title, album art or none, coded 0 to 2.
 */
package app.data;

public enum NowPlayingImage {
  TITLE(0),
  ALBUM_ART(1),
  NONE(2);

  public int code;

  NowPlayingImage(int typeCode) {
    this.code = typeCode;
  }

  public int getCode() {
    return code;
  }
}
