/*
 * Generic single-method interface whose build() returns a value of type T.
 */
package app.data;

public interface Builder<T> {
  T build();
}
