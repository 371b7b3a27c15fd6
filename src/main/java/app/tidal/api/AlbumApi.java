/*
 * Fetches similar albums and an album's tracks by album id. Each public method checks the session
 * first, then gives RetryingApiRequest a lambda that builds the Retrofit Call. Because of this,
 * the access token and user id are read again every time the request invokes the lambda.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.tidal.service.AlbumService;

import retrofit2.Call;

public class AlbumApi extends TidalApiBase {
  public final AlbumService service;

  public AlbumApi() {
    this.service = createService(AlbumService.class);
  }

  private Call buildAlbumsCall(long albumId, Integer limit, Integer offset) {
    return this.service.getSimilarAlbums(albumId, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildAlbumTracksCall(long albumId, Integer limit, Integer offset) {
    return this.service.getAlbumTracks(albumId, getAccessToken(), getUserId(), limit, offset);
  }

  /**
   * When checkSession fails, the callback has already received an error result and nothing is
   * enqueued.
   */
  public void getAlbums(long albumId, Integer limit, Integer offset, ResultCallback<Result<Albums>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Albums> request = new RetryingApiRequest<>(
        () -> buildAlbumsCall(albumId, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getAlbumTracks(long albumId, Integer limit, Integer offset, ResultCallback<Result<Tracks>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Tracks> request = new RetryingApiRequest<>(
        () -> buildAlbumTracksCall(albumId, limit, offset)
      );
      request.enqueue(callback);
    }
  }
}
