/*
 * Mutable holder for a value or error, a done flag, a status number and OkHttp Headers.
 */
package app.data;

import okhttp3.Headers;

public class Result<T> {
  public T value;
  public Throwable error;
  public boolean done;
  public int status;
  public Headers source;
}
