/*
 * Int callback in which onValue and onChanged both forward to onResult, the only method left to
 * implement.
 */
package app.data;

public interface IntCallback {
  void onResult(int value);

  default void onValue(int value) {
    onResult(value);
  }

  default void onChanged(int value) {
    onResult(value);
  }
}
