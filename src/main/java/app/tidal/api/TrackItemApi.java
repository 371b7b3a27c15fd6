/*
 * Fetches recommended track items for a track id through RecommendationService, paged by limit and
 * offset. The session is checked first, and the Call is built lazily inside RetryingApiRequest so
 * it carries the token and user id current at build time.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.tidal.service.RecommendationService;

import retrofit2.Call;

public class TrackItemApi extends TidalApiBase {
  public final RecommendationService service;

  public TrackItemApi() {
    this.service = createService(RecommendationService.class);
  }

  private Call buildTrackItemsCall(long trackId, Integer limit, Integer offset) {
    return this.service.getTrackRecommendations(trackId, getAccessToken(), getUserId(), limit, offset);
  }

  public void getTrackItems(long trackId, Integer limit, Integer offset, ResultCallback<Result<TrackItems>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<TrackItems> request = new RetryingApiRequest<>(
        () -> buildTrackItemsCall(trackId, limit, offset)
      );
      request.enqueue(callback);
    }
  }
}
