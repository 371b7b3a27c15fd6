/*
 * Wraps two mix endpoints of MixService. Both check credentials first, then enqueue a retrying
 * ApiCall with the inherited accessToken and sessionId and no paging values.
 */
package app.base;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.MixService;

import java.util.List;

public class MixApi extends ApiClient {

    public final MixService api = createService(MixService.class);

    public MixApi() {}

    public void getMixes(ResultCallback<Result<List<Mix>>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getDailyMixes(accessToken, sessionId)).enqueue(callback);
    }

    /**
     * mixId is a String passed as given, unlike the numeric ids used by the other clients.
     */
    public void getMixTracks(String mixId, ResultCallback<Result<TrackItems>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getMixItems(mixId, accessToken, sessionId)).enqueue(callback);
    }
}
