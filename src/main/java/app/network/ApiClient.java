/*
 * Builds a Retrofit instance with a Gson converter and hands out service proxies from it. It also
 * offers guard checks that callers run before a request. Each guard returns true when its input is
 * usable. Otherwise it sends the callback, if one is given, a Result whose error is a
 * NullPointerException, and returns false. checkCredentials and checkAccessToken read values from
 * the PlayerController singleton into the public accessToken and sessionId fields, so those fields
 * hold whatever the latest check read.
 */
package app.network;

import android.text.TextUtils;

import app.data.Result;
import app.data.ResultCallback;
import app.player.PlayerController;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    /**
     * Overwritten by every checkCredentials or checkAccessToken call, even when that check fails.
     */
    public String accessToken;
    /**
     * Set only by checkCredentials, and it receives the controller's country code.
     */
    public String sessionId;

    public final Retrofit retrofit;

    public ApiClient() {
        // Uses the base URL of the system property tidalhifi.api.url, else the default, and does not
        // build a custom client, so no timeout is set here.
        this(System.getProperty("tidalhifi.api.url", "https://api.tidalhifi.com/v1/"), null);
    }

    /**
     * apiUrl goes to Retrofit's baseUrl; a null timeoutSecond keeps Retrofit's default HTTP
     * client.
     */
    public ApiClient(String apiUrl, Integer timeoutSecond) {
        final Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(apiUrl);

        // A custom client is built only when a timeout is given, and the same value is passed to
        // both the connect and the read timeout.
        if (null != timeoutSecond) {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutSecond, TimeUnit.SECONDS)
                    .readTimeout(timeoutSecond, TimeUnit.SECONDS)
                    .build();
            builder.client(client);
        }

        this.retrofit = builder.build();
    }

    /**
     * Each call asks the one Retrofit instance for a proxy of the given interface, so all proxies
     * share the same base URL and timeouts.
     */
    public <T> T createService(final Class<T> clazz) {
        return retrofit.create(clazz);
    }

    /**
     * Returns true only when both the token and the country code are non-empty; with a null
     * callback a failure only returns false.
     */
    public <T> boolean checkCredentials(ResultCallback<Result<T>> callback) {
        final PlayerController manager = PlayerController.getInstance();

        accessToken = manager.getTidalToken();
        sessionId = manager.getTidalCountryCode();

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(sessionId)) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.onResult(result);
            }
            return false;
        }

        return true;
    }

    public <T> boolean checkAccessToken(ResultCallback<Result<T>> callback) {
        final PlayerController manager = PlayerController.getInstance();

        accessToken = manager.getTidalToken();

        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.onResult(result);
            }
            return false;
        }

        return true;
    }

    /**
     * A null obj fails; any non-null object passes, with no check of its contents.
     */
    public <T> boolean validateObject(Object obj, ResultCallback<Result<T>> callback) {
        if (obj == null) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.onResult(result);
            }
            return false;
        }
        return true;
    }

    /**
     * Zero fails as well as negatives: 0 and -3 return false, while 1 returns true.
     */
    public <T> boolean validatePositive(int value, ResultCallback<Result<T>> callback) {
        if (value <= 0) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.onResult(result);
            }
            return false;
        }
        return true;
    }
}
