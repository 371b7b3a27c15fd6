/*
 * Runs a Retrofit request asynchronously, rebuilding the call from a supplier for each attempt,
 * until one succeeds or the retries run out, then reports a Result to the callback. enqueue starts
 * execute with the retry count, and execute calls itself again from the Retrofit callback, one
 * fewer each time, after a failed HTTP status or a transport failure. Before a failed response is
 * retried, SessionManager gets the status, the error body and the token read at the start of that
 * attempt, and may make its own retry-or-deliver decision. Every attempt fills a fresh Result, and
 * a retried attempt's Result is dropped.
 */
package app.tidal.api;

import app.data.Builder;
import app.data.Result;
import app.data.ResultCallback;

import app.log.Logger;

import app.cache.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class RetryingApiRequest<T> {
    public final Builder<Call<T>> callSupplier;
    public final boolean retryEnabled;
    /**
     * Counts total attempts, not extra ones: enqueue passes 2 as the remaining retries, so a
     * request that keeps failing runs execute(2), execute(1), execute(0), and the third failure is
     * the one delivered.
     */
    public final int maxRetries = 3;

    public RetryingApiRequest(Builder<Call<T>> supplier) {
        callSupplier = supplier;
        retryEnabled = true;
    }

    public void enqueue(final ResultCallback<Result<T>> callback) {
        execute(callback, maxRetries - 1);
    }

    public final void execute(final ResultCallback<Result<T>> callback, final int retries) {
        final Result<T> result = new Result<T>();
        // The supplier is invoked on every attempt because a Retrofit Call can be enqueued only
        // once; a null supplier or a null built call ends the request with a NullPointerException
        // in result.error and no retry.
        Call<T> api = (callSupplier != null ? callSupplier.build() : null);

        if (api == null) {
            if (callback != null) {
                result.error = new NullPointerException();
                callback.onResult(result);
            }
        } else {
            // Read before the request is sent, so handleTokenError receives the token that was
            // current when this attempt started, even if the session changes while the call is in
            // flight.
            final String token = SessionManager.getInstance().getToken();

            try {
                api.enqueue(new Callback<T>() {
                    // Continuation handed to SessionManager: true starts another attempt with one
                    // fewer retry, without checking whether any remain; false delivers this
                    // attempt's result as it stands.
                    private void deliverOrRetry(final ResultCallback<Result<T>> callback, final int retries, Result<T> result, final boolean retry) {
                        if (retry) {
                            execute(callback, retries - 1);
                        } else if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    @Override
                    public void onResponse(Call<T> call, Response<T> response) {
                        // isSuccessful is true only for 2xx codes, and the body is read only then,
                        // so on an error value stays unset while status still holds the code.
                        result.done = response.isSuccessful();
                        result.status = response.code();
                        if (result.done) {
                            result.value = response.body();
                        }

                        if (!result.done && retryEnabled) {
                            try {
                                final String body = (response.errorBody() != null ? response.errorBody().string(): null);

                                // retryEnabled is always true, because the only constructor sets
                                // it. When handleTokenError returns true, it decides the outcome
                                // through the continuation and this callback stops. An IOException
                                // while reading the error body only prints a trace and falls
                                // through to the normal retry below.
                                if (SessionManager.getInstance().handleTokenError(token, result.status, body, (retry) -> deliverOrRetry(callback, retries, result, retry))) {
                                    return;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A non-2xx response that the session manager did not take over is retried
                        // while retries remain, just like a transport failure.
                        if (!result.done && (retries > 0)) {
                            execute(callback, retries - 1);
                        } else {
                            // Headers are attached only to the result that is delivered, whether
                            // it is a success or the final failure.
                            result.source = response.headers();
                            if (!result.done) {Logger.error("Api", "success:"+ result.done + " http code:" + response.code());}

                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<T> call, Throwable e) {
                        Logger.error("Api", "fail e:" + e.toString());

                        // Transport failures, where no HTTP response arrived, use the same
                        // countdown, and only the last throwable is reported.
                        if (retries > 0) {
                            execute(callback, retries - 1);
                        } else {
                            result.error = e;

                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown by enqueue itself are delivered at once, without a retry.
                result.error = e;

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }
    }
}
