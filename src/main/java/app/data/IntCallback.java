package app.data;

/**
 * Receives a single int value pushed back to the caller.
 */
public interface IntCallback {
  void accept(int value);
}
