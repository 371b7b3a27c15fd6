/*
 * Loads the daily mixes and the track items of a single mix through MixService. Both methods check
 * the session, then enqueue a RetryingApiRequest whose builder reads the token and user id at the
 * moment it builds the Call.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.tidal.service.MixService;

import retrofit2.Call;

import java.util.List;

public class MixApi extends TidalApiBase {
  public final MixService service;

  public MixApi() {
    this.service = createService(MixService.class);
  }

  private Call buildMixesCall() {
    return this.service.getDailyMixes(getAccessToken(), getUserId());
  }

  private Call buildMixTracksCall(String mixId) {
    return this.service.getMixItems(mixId, getAccessToken(), getUserId());
  }

  /**
   * A method reference can serve as the builder here because buildMixesCall takes no arguments.
   */
  public void getMixes(ResultCallback<Result<List<Mix>>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<List<Mix>> request = new RetryingApiRequest<>(
        this::buildMixesCall
      );
      request.enqueue(callback);
    }
  }

  public void getMixTracks(String mixId, ResultCallback<Result<TrackItems>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<TrackItems> request = new RetryingApiRequest<>(
        () -> buildMixTracksCall(mixId)
      );
      request.enqueue(callback);
    }
  }
}
