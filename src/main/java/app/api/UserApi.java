/*
 * Wraps the favorites, purchases, updates and dynamic-list endpoints of one Retrofit service
 * proxy. Every method takes the same path: checkCallback gates the request, a Call is built with
 * the shared appId and userToken, and RetryCall delivers one Result to the callback after up to
 * three attempts. Several public names differ from the service methods they call, so the pairing
 * matters when either side changes.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.DynamicModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserItemsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserUpdateModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexFavoriteApi;

import retrofit2.Call;

import java.util.List;

public class UserApi extends BaseApi {
    public final VeltabexFavoriteApi api;

    public UserApi() {
        this.api = createApi(VeltabexFavoriteApi.class);
    }

    public void getFavorites(ResultCallback<Result<List<DynamicModel>>> callback) {
        if (checkCallback(callback)) {
            // Backed by getDynamicTrackList and typed as a List of DynamicModel, whereas
            // searchDynamic returns one DynamicModel.
            Call<List<DynamicModel>> call = api.getDynamicTrackList(appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void deleteFavorite(String itemIds, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // itemIds goes as given to removeFavoriteAlbums; no splitting or joining happens here,
            // unlike the id joining in PlaylistApi.
            Call<Void> call = api.removeFavoriteAlbums(itemIds, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addFavorite(String itemIds, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            Call<Void> call = api.addFavoriteAlbums(itemIds, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getUserItems(String type, Integer offset, Integer limit, ResultCallback<Result<UserItemsModel>> callback) {
        if (checkCallback(callback)) {
            // Reads the service's favorites. appId and userToken come before type, offset and
            // limit in this call.
            Call<UserItemsModel> call = api.getUserFavorites(appId, userToken, type, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getUserItemsByType(String type, Integer offset, Integer limit, ResultCallback<Result<UserItemsModel>> callback) {
        if (checkCallback(callback)) {
            // Has the same signature as getUserItems but is backed by getUserPurchases, so
            // swapping the two reads a different list.
            Call<UserItemsModel> call = api.getUserPurchases(appId, userToken, type, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getUserUpdates(ResultCallback<Result<UserUpdateModel>> callback) {
        if (checkCallback(callback)) {
            Call<UserUpdateModel> call = api.getUserUpdate(appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void searchDynamic(String query, Integer offset, Integer limit, ResultCallback<Result<DynamicModel>> callback) {
        if (checkCallback(callback)) {
            // Calls getDynamicTracks with the query first and paging last, following the
            // search-call order.
            Call<DynamicModel> call = api.getDynamicTracks(query, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addFavoriteTrack(Long trackId, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // Single boxed ids go straight to the per-track and per-artist endpoints; a null id is
            // passed on unchanged.
            Call<Void> call = api.addFavoriteTrack(trackId, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void removeFavoriteTrack(Long id, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            Call<Void> call = api.removeFavoriteTrack(id, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void removeFavoriteArtist(Long id, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            // The artist add and remove calls mirror the track pair, each on its own endpoint and
            // taking one id.
            Call<Void> call = api.removeFavoriteArtist(id, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void addFavoriteArtist(Long artistId, ResultCallback<Result<Void>> callback) {
        if (checkCallback(callback)) {
            Call<Void> call = api.addFavoriteArtist(artistId, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
