/*
 * Retention choices none, transient and permanent, coded 0 to 2.
 */
package app.data;

public enum RetentionMode {
  NONE(0),
  TRANSIENT(1),
  PERMANENT(2);

  public final int code;

  RetentionMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
