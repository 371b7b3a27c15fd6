/*
 * Single-endpoint client. After checkCredentials passes, it enqueues a retrying ApiCall to
 * getTrackRecommendations for a track id, with optional limit and offset, and returns TrackItems.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.TrackService;

public class TrackItemsApi extends ApiClient {

    public final TrackService api = createService(TrackService.class);

    public TrackItemsApi() {}

    /**
     * Returns early, without calling the service, when checkCredentials gives false.
     */
    public void getTrackItems(long trackId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<TrackItems>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getTrackRecommendations(trackId, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

}
