/*
 * Requests the most-popular listing for a given type through a Retrofit service proxy. The request
 * is made only when checkCallback accepts the callback, and RetryCall delivers the
 * MostPopularModel result asynchronously.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.MostPopularModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexMostPopularApi;

import retrofit2.Call;

public class MostPopularApi extends BaseApi {
    public final VeltabexMostPopularApi api;

    public MostPopularApi() {
        this.api = createApi(VeltabexMostPopularApi.class);
    }

    public void getMostPopular(String pType, ResultCallback<Result<MostPopularModel>> callback) {
        if (checkCallback(callback)) {
            // Argument order differs from the search calls: appId and userToken come first and
            // pType comes last, with no paging.
            Call<MostPopularModel> call = api.getMostPopular(appId, userToken, pType);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
