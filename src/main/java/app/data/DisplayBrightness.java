/*
 * Display brightness levels from bright down to off, coded 0 through 3.
 */
package app.data;

public enum DisplayBrightness {
  BRIGHT(0),
  NORMAL(1),
  DIM(2),
  OFF(3);

  public int code;

  DisplayBrightness(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
