/*
 * Search modes coded 0 to 2, read only through the public code field.
 */
package app.data;

public enum SearchMode {
  Search(0),
  Filter(1),
  Find(2);

  public int code;

  SearchMode(int code) {
    this.code = code;
  }
}
