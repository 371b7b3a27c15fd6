/*
 * Two alignment choices, center and edge, coded 0 and 1.
 */
package app.data;

public enum Alignment {
  CENTER(0),
  EDGE(1);

  public int code;

  Alignment(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
