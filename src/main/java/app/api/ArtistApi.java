/*
 * Wraps the artist endpoints of a Retrofit service proxy. Each method asks checkCallback first,
 * then builds a Call with the shared appId and userToken and passes it to RetryCall, which reports
 * one Result to the callback.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Artist;
import com.drataro.upnpcontroller.manager.veltabex.models.ArtistsModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexArtistApi;

import retrofit2.Call;

public class ArtistApi extends BaseApi {
    public final VeltabexArtistApi api;

    public ArtistApi() {
        this.api = createApi(VeltabexArtistApi.class);
    }

    public void searchArtists(String query, Integer offset, Integer limit, ResultCallback<Result<ArtistsModel>> callback) {
        if (checkCallback(callback)) {
            Call<ArtistsModel> call = api.searchArtists(query, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getArtistAlbums(Long pArtistId, Integer offset, Integer limit, ResultCallback<Result<Artist>> callback) {
        if (checkCallback(callback)) {
            // getArtist is always sent the fixed string "albums" together with offset and limit,
            // so this method is the only artist lookup shown here.
            Call<Artist> call = api.getArtist(pArtistId, "albums", appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
