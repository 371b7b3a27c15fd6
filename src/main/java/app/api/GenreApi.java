/*
 * Fetches pages of genres through a Retrofit service proxy. The request is made only when
 * checkCallback accepts the callback, and RetryCall reports the GenresModel to that callback after
 * up to three attempts.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.GenresModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexGenreApi;

import retrofit2.Call;

public class GenreApi extends BaseApi {
    public final VeltabexGenreApi api;

    public GenreApi() {
        this.api = createApi(VeltabexGenreApi.class);
    }

    public void getGenres(Integer offset, Integer limit, ResultCallback<Result<GenresModel>> callback) {
        if (checkCallback(callback)) {
            // Unlike the search calls, this one has no query, so appId and userToken come first,
            // followed by offset and limit.
            Call<GenresModel> call = api.getGenres(appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
