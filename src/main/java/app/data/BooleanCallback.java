package app.data;

/**
 * Receives a single boolean value pushed back to the caller.
 */
public interface BooleanCallback {
  void onResult(boolean value);

  default void onChanged(boolean value) {
    onResult(value);
  }
}
