package app.network;

import android.text.TextUtils;

import app.data.Result;
import app.data.ResultCallback;
import app.player.PlayerController;

import j3.u_2;

import x2.w_2;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    public String accessToken;
    public String sessionId;

    public final u_2 retrofit;

    public ApiClient() {
        // Uses the default base URL and does not build a custom client, so no timeout is set here.
        this("https://api.tidalhifi.com/v1/", null);
    }

    public ApiClient(String apiUrl, Integer timeoutSecond) {
        final u_2.b_2 builder = new u_2.b_2()
                .a(k3.a_2.f())
                .b(apiUrl);

        // A custom client is built only when a timeout is given, and the same value is passed to
        // both b and c.
        if (null != timeoutSecond) {
            final w_2 client = new w_2.b_2()
                    .b(timeoutSecond, TimeUnit.SECONDS)
                    .c(timeoutSecond, TimeUnit.SECONDS)
                    .a();
            builder.f(client);
        }

        this.retrofit = builder.d();
    }

    public <T> T createService(final Class<T> clazz) {
        return retrofit.b(clazz);
    }

    /**
     * Reloads both fields from PlayerController on every call. If either is empty, it returns
     * false and a non-null callback gets a Result whose error is a NullPointerException, which is
     * never thrown.
     */
    public <T> boolean checkCredentials(ResultCallback<Result<T>> callback) {
        final PlayerController manager = PlayerController.getInstance();

        accessToken = manager.getServerAuthToken();
        sessionId = manager.getRendererStateName();

        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(sessionId)) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.accept(result);
            }
            return false;
        }

        return true;
    }

    /**
     * Same contract as checkCredentials, but only accessToken is reloaded; sessionId keeps its
     * last value.
     */
    public <T> boolean checkAccessToken(ResultCallback<Result<T>> callback) {
        final PlayerController manager = PlayerController.getInstance();

        accessToken = manager.getServerAuthToken();

        if (TextUtils.isEmpty(accessToken)) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.accept(result);
            }
            return false;
        }

        return true;
    }

    public <T> boolean validateObject(Object obj, ResultCallback<Result<T>> callback) {
        if (obj == null) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.accept(result);
            }
            return false;
        }
        return true;
    }

    /**
     * Zero counts as invalid as well as negative values.
     */
    public <T> boolean validatePositive(int value, ResultCallback<Result<T>> callback) {
        if (value <= 0) {
            if (null != callback) {
                Result<T> result = new Result<>();
                result.error = new NullPointerException();
                callback.accept(result);
            }
            return false;
        }
        return true;
    }
}
