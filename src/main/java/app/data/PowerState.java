/*
 * Device power states off, playing and charging, coded 0 to 2; fromCode returns null for any other
 * code.
 */
package app.data;

public enum PowerState {
  OFF(0),
  PLAYING(1),
  CHARGING(2);

  public int code;

  PowerState(int deviceStateCode) {
    this.code = deviceStateCode;
  }

  public static PowerState fromCode(int code) {
    for (PowerState state : values()) {
      if (state.getCode() == code) return state;
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
