/*
 * Wraps the album endpoints of a Retrofit service proxy built by the inherited createApi. Each
 * method asks checkCallback first, then builds a Call with the shared appId and userToken and
 * hands it to RetryCall, which delivers one Result to the callback asynchronously. When
 * checkCallback rejects the callback, no request is made.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Album;
import com.drataro.upnpcontroller.manager.veltabex.models.AlbumsModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexAlbumApi;

import retrofit2.Call;

public class AlbumApi extends BaseApi {
    public final VeltabexAlbumApi api;

    public AlbumApi() {
        this.api = createApi(VeltabexAlbumApi.class);
    }

    public void searchAlbums(String query, Integer offset, Integer limit, ResultCallback<Result<Album>> callback) {
        if (checkCallback(callback)) {
            // Calls the service's getAlbum, not its searchAlbums, so the result is a single Album
            // rather than an AlbumsModel page.
            Call<Album> call = api.getAlbum(query, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getFeaturedAlbums(Integer pGenreId, String pType, Integer offset, Integer limit, ResultCallback<Result<AlbumsModel>> callback) {
        if (checkCallback(callback)) {
            Call<AlbumsModel> call = api.getFeaturedAlbums(pGenreId, pType, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getAlbumsByTag(String searchText, Integer offset, Integer limit, ResultCallback<Result<AlbumsModel>> callback) {
        if (checkCallback(callback)) {
            // Tag lookups go through the service's searchAlbums, with searchText first and paging
            // last.
            Call<AlbumsModel> call = api.searchAlbums(searchText, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
