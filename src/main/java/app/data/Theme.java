/*
 * Color themes light, dark, white, black and amber, coded 0 to 4; fromCode returns null for other
 * codes.
 */
package app.data;

public enum Theme {
  LIGHT(0),
  DARK(1),
  WHITE(2),
  BLACK(3),
  AMBER(4);

  public final int code;

  Theme(int code) {
    this.code = code;
  }

  public static Theme fromCode(int code) {
    for (Theme theme : values()) {
      if (theme.getCode() == code) return theme;
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
