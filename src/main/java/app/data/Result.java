package app.data;

import app.source.ResultSource;

/**
 * Mutable holder for an outcome: value or error, completion flag, status and source.
 */
public class Result<T> {
  public T value;
  public Throwable error;
  public boolean done;
  public int status;
  public ResultSource source;
}
