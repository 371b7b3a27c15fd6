/*
 * Builds one Retrofit instance with Gson conversion against a base URL and creates service
 * interfaces from it. When a timeout is given, an OkHttp client with equal connect and read
 * timeouts is attached. Before a request, checkCallback copies the app id and token from
 * PlayerController into the public fields, and checkTrackIds requires a non-empty id list. Each
 * failed check hands the callback a Result holding a NullPointerException and returns false, so
 * callers stop on false.
 */
package app.api.base;

import android.text.TextUtils;

import app.data.Result;
import app.data.ResultCallback;
import app.player.PlayerController;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BaseApi {
    public static final String BASE_URL = "https://www.veltabex.com/api/";

    public String appId;
    public String userToken;

    public final Retrofit retrofit;

    // the system property veltabex.api.url, when set, replaces BASE_URL
    public BaseApi() {
        this(System.getProperty("veltabex.api.url", BASE_URL), null);
    }

    // timeoutSecond: null keeps the client's defaults
    public BaseApi(String baseUrl, Integer timeoutSecond) {
        final Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl);
        // Without a timeout no client is set, and Retrofit builds its own default one.
        if (null != timeoutSecond) {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutSecond, TimeUnit.SECONDS)
                    .readTimeout(timeoutSecond, TimeUnit.SECONDS)
                    .build();
            builder.client(client);
        }
        this.retrofit = builder.build();
    }

    public <T> T createApi(final Class<T> clazz) {
        return retrofit.create(clazz);
    }

    public <T> boolean checkCallback(ResultCallback<Result<T>> callback) {
        final PlayerController manager = PlayerController.getInstance();

        // The fields are refreshed on every check, so a request built after a true return uses the
        // credentials current at that moment.
        appId = manager.getVeltabexAppId();
        userToken = manager.getVeltabexToken();

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userToken)) {
            fail(callback);
            return false;
        }
        return true;
    }

    public <T> boolean checkTrackIds(List<Long> trackIds, ResultCallback<Result<T>> callback) {
        if (trackIds == null || trackIds.isEmpty()) {
            fail(callback);
            return false;
        }
        return true;
    }

    private <T> void fail(ResultCallback<Result<T>> callback) {
        // A null callback makes the failure silent; the check still returns false.
        if (null != callback) {
            Result<T> result = new Result<>();
            // The error is only stored in the Result, never thrown.
            result.error = new NullPointerException();
            callback.onResult(result);
        }
    }
}
