/*
 * Tap-to-play album modes full, auto and off, coded 0 to 2.
 */
package app.data;

public enum TapPlayMode {
  TAP_PLAY_WITH_ALBUM_FULL(0),
  TAP_PLAY_WITH_ALBUM_AUTO(1),
  TAP_PLAY_WITH_ALBUM_OFF(2);

  public final int code;

  TapPlayMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
