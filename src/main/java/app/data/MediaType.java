/*
 * Kinds of playable or browsable media, coded 1 to 12; fromCode maps a code back to its type and
 * returns null for 0, negative numbers or anything above 12.
 */
package app.data;

public enum MediaType {
  SONG(1),
  ALBUM(2),
  RADIO(3),
  UPNP_SONG(4),
  UPNP_ALBUM(5),
  PLAYLIST(6),
  UPNP_CONTAINER(7),
  TIDAL_SONG(8),
  TIDAL_CONTAINER(9),
  VELTABEX_SONG(10),
  VELTABEX_CONTAINER(11),
  INPUT(12);

  public final int code;

  MediaType(int code) {
    this.code = code;
  }

  public static MediaType fromCode(int code) {
    for (MediaType type : values()) {
      if (type.getCode() == code) return type;
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
