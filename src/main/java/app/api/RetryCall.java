/*
 * Runs a Retrofit Call asynchronously and retries it until a response is successful or the retry
 * count runs out, then reports one Result to the callback. enqueue starts with two retries, and
 * retry re-enters execute with the count lowered by one. A call is therefore attempted at most
 * three times: with 2, 1 and 0 retries left. The wrapped Call is never executed itself, because
 * each attempt enqueues a clone of it.
 */
package app.api;

import app.data.Result;
import app.data.ResultCallback;

import app.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetryCall<T> {
    public final Call<T> call;
    public final int maxRetries = 3;

    public RetryCall(Call<T> call) {
        this.call = call;
    }

    public void enqueue(ResultCallback<Result<T>> callback) {
        execute(callback, 2);
    }

    /**
     * Runs another attempt with the given number of retries left.
     */
    public static void retry(RetryCall retryCall, ResultCallback callback, int retries) {
        retryCall.execute(callback, retries);
    }

    public final void execute(ResultCallback<Result<T>> callback, int retries) {
        Result<T> result = new Result<>();
        // A null call is reported at once with a NullPointerException in result.error, with no
        // attempt and no retry.
        if (call == null) {
            if (callback != null) {
                result.error = new NullPointerException();
                callback.onResult(result);
            }
        } else {
            try {
                // Cloning gives each attempt an unexecuted copy; a Retrofit Call can only be
                // executed once, so re-enqueueing the same instance would throw.
                call.clone().enqueue(new Callback<T>() {
                    @Override
                    public void onResponse(Call<T> call, Response<T> response) {
                        // isSuccessful holds for HTTP codes 200 to 299. Any other code, for
                        // example 503, counts as a failed attempt.
                        result.done = response.isSuccessful();
                        result.status = response.code();
                        if (result.done) {
                            result.value = response.body();
                        }
                        // Each execute builds a new Result, so the reported Result carries only
                        // the last attempt's status and body.
                        if (!result.done && retries > 0) {
                            retry(RetryCall.this, callback, retries - 1);
                        } else {
                            if (!result.done) {
                                Logger.error("Api", "success:" + result.done + " http code:" + response.code());
                            }
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<T> call, Throwable throwable) {
                        Logger.error("Api", "fail e:" + throwable.toString());
                        // Every failure is logged, but the throwable is stored and reported only
                        // once retries reach 0.
                        if (retries > 0) {
                            retry(RetryCall.this, callback, retries - 1);
                        } else {
                            result.error = throwable;
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A synchronous exception from clone or enqueue is reported immediately without
                // retrying.
                result.error = e;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }
    }
}
