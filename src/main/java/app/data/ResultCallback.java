package app.data;

/**
 * Receives a single value pushed back to the caller.
 */
public interface ResultCallback<T> {
  void onResult(T value);
}
