/*
 * Plain holder of a key, a value and an enabled flag, with no behaviour.
 */
package app.library.model;

public class Labeled {
  public String key;
  public String value;
  public boolean enabled;
}
