/*
 * Mutable pair of two public String fields, both starting as null.
 */
package app.data;

public class StringPair {
  public String first, second;
}
