/*
 * Search action choices filter and find, coded 0 and 1.
 */
package app.data;

public enum SearchAction {
  FILTER(0),
  FIND(1);

  public int code;

  SearchAction(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }
}
