/*
 * Album sort choices by name or year, coded 0 and 1; fromCode maps a code back and returns null
 * for any other number.
 */
package app.data;

public enum AlbumSortField {
  ALBUM_NAME(0),
  ALBUM_YEAR(1);

  public int code;

  AlbumSortField(int code) {
    this.code = code;
  }

  public static AlbumSortField fromCode(int val) {
    for (AlbumSortField field : values()) {
      if (field.getCode() == val) return field;
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
