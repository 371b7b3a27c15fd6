/*
 * Searches tracks and fetches a single track through a Retrofit service proxy. Each method asks
 * checkCallback first, then builds a Call with the shared appId and userToken and lets RetryCall
 * deliver the Result to the callback after up to three attempts.
 */
package app.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Track;
import com.drataro.upnpcontroller.manager.veltabex.models.TracksModel;

import app.data.Result;
import app.data.ResultCallback;

import app.api.base.BaseApi;

import veltabex.api.VeltabexTrackApi;

import retrofit2.Call;

public class TrackApi extends BaseApi {
    public final VeltabexTrackApi api;

    public TrackApi() {
        this.api = createApi(VeltabexTrackApi.class);
    }

    public void searchTracks(String query, Integer offset, Integer limit, ResultCallback<Result<TracksModel>> callback) {
        if (checkCallback(callback)) {
            Call<TracksModel> call = api.searchTracks(query, appId, userToken, offset, limit);
            new RetryCall<>(call).enqueue(callback);
        }
    }

    public void getTrack(Long trackId, ResultCallback<Result<Track>> callback) {
        if (checkCallback(callback)) {
            // trackId is a boxed Long and is passed on without a null check, so any null handling
            // is left to the service proxy.
            Call<Track> call = api.getTrack(trackId, appId, userToken);
            new RetryCall<>(call).enqueue(callback);
        }
    }
}
