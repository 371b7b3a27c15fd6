/*
 * Output mode choices analog, off, digital and passthrough, coded 0 to 3.
 */
package app.data;

public enum OutputMode {
  ANALOG_OUT(0),
  OFF(1),
  DIGITAL_OUT(2),
  PASSTHROUGH(3);

  public int code;

  OutputMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
