package app.data;

/**
 * Receives a single boolean value pushed back to the caller.
 */
public interface BooleanCallback {
  void accept(boolean value);
}
