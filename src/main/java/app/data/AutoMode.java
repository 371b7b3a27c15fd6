/*
 * Three-way on, off or auto setting, coded 0, 1 and 2.
 */
package app.data;

public enum AutoMode {
  ON(0),
  OFF(1),
  AUTO(2);

  public int code;

  AutoMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
