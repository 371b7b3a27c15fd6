/*
 * Runs a Retrofit call asynchronously with automatic retries and turns the outcome into a Result
 * for a ResultCallback. enqueue starts execute with one attempt fewer than retries. Each failed
 * attempt, whether a network failure or a non-successful HTTP code, calls execute again through
 * retry, lowering the count by one until it reaches zero. Every attempt enqueues a clone of the
 * stored request, so the stored Call is never enqueued itself and can be cloned again.
 */
package app.base;

import app.data.Result;
import app.data.ResultCallback;
import app.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCall<T>{
    public final Call<T> request;
    /**
     * Total attempts, not extra ones: with 3, enqueue passes 2, so attempts run with 2, 1 and 0
     * left before the callback gets the last result.
     */
    public final int retries;

    public ApiCall(Call<T> request) {
        retries = 3;
        this.request = request;
    }

    public void enqueue(final ResultCallback<Result<T>> callback) {
        execute(callback,retries -1);
    }

    public static <T> void retry(final ApiCall<T> call, final ResultCallback<Result<T>> callback, final int retries) {
        call.execute(callback,retries);
    }

    public final void execute(final ResultCallback<Result<T>> callback, final int retriesLeft) {
        // Each attempt gets a fresh Result. After an unsuccessful HTTP response it has done false
        // and the status code but no error. After a network failure it has the error but no
        // status.
        final Result<T> result = new Result<>();

        if (request == null) {
            if (callback != null) {
                result.error = new NullPointerException();
                callback.onResult(result);
            }

            return;
        }

        try {
            // A Retrofit Call can be enqueued only once, so cloning is what lets the same request
            // be retried.
            Call<T> call = request.clone();
            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    result.done = response.isSuccessful();
                    result.status = response.code();
                    if (result.done){
                        result.value = response.body();
                    }
                    if (result.done || retriesLeft <= 0 ){
                        if (!result.done){
                            Logger.error("Api","success:" + result.done + " http code:" + response.code());
                        }

                        if (callback != null) callback.onResult(result);
                    }
                    else {
                        ApiCall.retry(ApiCall.this,callback,retriesLeft-1);
                    }
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    Logger.error("Api","fail e:" + t.toString());

                    if (retriesLeft <= 0 ){
                        result.error = t;

                        if (callback != null) callback.onResult(result);
                    }
                    else {
                        ApiCall.retry(ApiCall.this,callback,retriesLeft-1);
                    }
                }
            });
        } catch (Exception e) {
            result.error = e;

            if (callback != null) callback.onResult(result);
        }
    }
}
