/*
 * Wraps two album endpoints of AlbumService. Each method returns early when checkCredentials gives
 * false. Otherwise it builds an ApiCall around the Retrofit call, adding the inherited accessToken
 * and sessionId, and enqueues it with the callback.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.AlbumService;

public class AlbumApi extends ApiClient {

    public final AlbumService api = createService(AlbumService.class);

    public AlbumApi() {}

    /**
     * limit and offset may be null and are passed to the service unchanged.
     */
    public void getAlbums(long albumId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Albums>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getSimilarAlbums(albumId, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    public void getTracks(long albumId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getAlbumTracks(albumId, accessToken, sessionId, limit, offset)).enqueue(callback);
    }
}
