/*
 * Mutable pair of boxed Integer values, either of which may be null.
 */
package app.data;

public class IntPair {

  public Integer first, second;
}
