/*
 * Loads, by artist id, the artist's albums filtered by release type, related artists and top
 * tracks through ArtistService. Each method checks the session and then wraps a Call builder in
 * RetryingApiRequest, so the token and user id are looked up each time a Call is built.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.library.model.ArtistRequest;
import app.tidal.service.ArtistService;

import retrofit2.Call;

public class CollectionApi extends TidalApiBase {
  public final ArtistService service;

  public CollectionApi() {
    this.service = createService(ArtistService.class);
  }

  private Call buildFilteredAlbumsCall(long artistId, String filter, Integer limit, Integer offset) {
    return this.service.getArtistAlbums(artistId, filter, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildArtistsCall(long artistId, Integer limit, Integer offset) {
    return this.service.getRelatedArtists(artistId, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildTracksCall(long artistId, Integer limit, Integer offset) {
    return this.service.getArtistTopTracks(artistId, getAccessToken(), getUserId(), limit, offset);
  }

  public void getFilteredAlbums(long artistId, ArtistRequest.ReleaseType filter, Integer limit, Integer offset, ResultCallback<Result<Albums>> callback) {
    // The enum is turned into its string value before the session check and captured by the
    // lambda. A null filter is sent as null.
    String filterValue = filter != null ? filter.getValue() : null;
    if (checkSession(callback)) {
      RetryingApiRequest<Albums> request = new RetryingApiRequest<>(
        () -> buildFilteredAlbumsCall(artistId, filterValue, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  /**
   * Same flow as getFilteredAlbums without the filter. On a failed session check the callback gets
   * the error Result and no request is made.
   */
  public void getArtists(long artistId, Integer limit, Integer offset, ResultCallback<Result<Artists>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Artists> request = new RetryingApiRequest<>(
        () -> buildArtistsCall(artistId, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getTracks(long artistId, Integer limit, Integer offset, ResultCallback<Result<Tracks>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Tracks> request = new RetryingApiRequest<>(
        () -> buildTracksCall(artistId, limit, offset)
      );
      request.enqueue(callback);
    }
  }
}
