/*
 * Base for the API classes. It builds one Retrofit instance with a Gson converter per object and
 * offers guard methods that subclasses call before enqueuing a request. On failure each guard
 * sends the listener a Result whose error is a NullPointerException and returns false, so the
 * caller must stop when it sees false. The access token and user id are read from the
 * SessionManager singleton on every call, with no caching here.
 */
package app.cache;

import android.text.TextUtils;

import app.data.Result;
import app.data.ResultCallback;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class TidalApiBase {
  public final Retrofit retrofit;

  /**
   * Uses the base URL of the system property tidal.api.url, else the default, and leaves the client
   * timeouts untouched.
   */
  public TidalApiBase() {
    this(System.getProperty("tidal.api.url", "https://api.tidal.com/v1/"), null);
  }

  /**
   * Fails for any id of zero or below, as well as for a missing token or user id. For example, id
   * 0 with a valid session still returns false.
   */
  public <T> boolean checkIdAndSession(int id, ResultCallback<Result<T>> listener) {
    if (id <= 0 || TextUtils.isEmpty(getAccessToken()) || TextUtils.isEmpty(getUserId())) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.onResult(result);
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
        listener.onResult(result);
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
        listener.onResult(result);
      }
      return false;
    }
    return true;
  }

  public <T> boolean checkToken(ResultCallback<Result<T>> listener) {
    if (TextUtils.isEmpty(getAccessToken())) {
      if (listener != null) {
        Result result = new Result();
        result.error = new NullPointerException();
        listener.onResult(result);
      }
      return false;
    }
    return true;
  }

  public <T> T createService(Class<T> clazz) {
    return this.retrofit.create(clazz);
  }

  /**
   * loadToken rereads the player controller's token each time, so this call also updates
   * SessionManager.currentKey.
   */
  public String getAccessToken() {
    return SessionManager.getInstance().loadToken();
  }

  /**
   * Depends on currentKey, which is loaded first if unset. Returns null when no value was stored
   * for that key, and checkSession treats that as a missing session.
   */
  public String getUserId() {
    return SessionManager.getInstance().getCurrentValue();
  }

  /**
   * A null timeout keeps the client defaults. Otherwise the same value in seconds goes to both the
   * connect and the read timeout, so 30 gives 30 s for each.
   */
  public TidalApiBase(String baseUrl, Integer timeout) {
    Retrofit.Builder builder =
      new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl(baseUrl);
    if (timeout != null) {
      OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
      long seconds = timeout.intValue();
      TimeUnit timeUnit = TimeUnit.SECONDS;
      builder.client(clientBuilder.connectTimeout(seconds, timeUnit).readTimeout(timeout.intValue(), timeUnit).build());
    }
    this.retrofit = builder.build();
  }
}
