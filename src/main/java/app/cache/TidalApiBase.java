package app.cache;

import android.text.TextUtils;

import app.data.Result;
import app.data.ResultCallback;

import j3.u_2;

import java.util.concurrent.TimeUnit;

import x2.w_2;

/**
 * Base for the Tidal API classes. Each instance builds its own retrofit object from a base URL,
 * and subclasses create their service interfaces from it.
 */
public class TidalApiBase {
  public final u_2 retrofit;

  /**
   * Uses the default base URL and leaves the client timeouts untouched.
   */
  public TidalApiBase() {
    this("https://api.tidal.com/v1/", null);
  }

  /**
   * Fails on a non-positive id or a missing token or user id. The listener, if given, gets a
   * Result whose error is a NullPointerException, and false tells the caller to stop.
   */
  public <T> boolean checkIdAndSession(int id, ResultCallback<Result<T>> listener) {
    if (id <= 0 || TextUtils.isEmpty(getAccessToken()) || TextUtils.isEmpty(getUserId())) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.accept(result);
      }
      return false;
    }
    return true;
  }

  public <T> boolean checkSession(ResultCallback<Result<T>> listener) {
    if (TextUtils.isEmpty(getAccessToken()) || TextUtils.isEmpty(getUserId())) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.accept(result);
      }
      return false;
    }
    return true;
  }

  public <T> boolean checkNonNull(Object value, ResultCallback<Result<T>> listener) {
    if (value == null) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.accept(result);
      }
      return false;
    }
    return true;
  }

  /**
   * Checks only the token, unlike checkSession, which also needs a user id.
   */
  public <T> boolean checkToken(ResultCallback<Result<T>> listener) {
    if (TextUtils.isEmpty(getAccessToken())) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.accept(result);
      }
      return false;
    }
    return true;
  }

  public <T> T createService(Class<T> clazz) {
    return this.retrofit.b(clazz);
  }

  /**
   * Goes through loadToken, so every read also refreshes SessionManager.currentKey.
   */
  public String getAccessToken() {
    return SessionManager.getInstance().loadToken();
  }

  public String getUserId() {
    return SessionManager.getInstance().getCurrentValue();
  }

  /**
   * A null timeout keeps the client defaults. Otherwise the same value in seconds goes to both b
   * and c, so 30 gives 30 s for each.
   */
  public TidalApiBase(String baseUrl, Integer timeout) {
    u_2.b_2 builder =
      new u_2.b_2().a(k3.a_2.f()).b(baseUrl);
    if (timeout != null) {
      w_2.b_2 clientBuilder = new w_2.b_2();
      long seconds = timeout.intValue();
      TimeUnit timeUnit = TimeUnit.SECONDS;
      builder.f(clientBuilder.b(seconds, timeUnit).c(timeout.intValue(), timeUnit).a());
    }
    this.retrofit = builder.d();
  }
}
