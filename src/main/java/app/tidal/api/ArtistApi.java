/*
 * Runs text searches for albums, artists, playlists, tracks and top hits through SearchService.
 * Each public method passes the session guard from TidalApiBase, then wraps a Call builder in
 * RetryingApiRequest. Because the builder is a lambda, the current token and user id are fetched
 * whenever it is invoked rather than once at enqueue time. limit and offset are boxed Integers, so
 * callers may pass null for them.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TopHitsModel;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.tidal.service.SearchService;

import retrofit2.Call;

import java.util.List;

public class ArtistApi extends TidalApiBase {
  public final SearchService service;

  public ArtistApi() {
    this.service = createService(SearchService.class);
  }

  private Call buildAlbumsCall(String query, Integer limit, Integer offset) {
    return this.service.searchAlbums(query, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildArtistsCall(String query, Integer limit, Integer offset) {
    return this.service.searchArtists(query, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildPlaylistsCall(String query, Integer limit, Integer offset) {
    return this.service.searchPlaylists(query, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildTopHitsCall(String query, String type, Integer limit, Integer offset) {
    return this.service.searchTopHits(query, type, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildTracksCall(String query, Integer limit, Integer offset) {
    return this.service.searchTracks(query, getAccessToken(), getUserId(), limit, offset);
  }

  /**
   * A failed session check has already delivered an error Result to the callback, so nothing more
   * happens.
   */
  public void getAlbums(String query, Integer limit, Integer offset, ResultCallback<Result<Albums>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Albums> request = new RetryingApiRequest<>(
        () -> buildAlbumsCall(query, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getArtists(String query, Integer limit, Integer offset, ResultCallback<Result<Artists>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Artists> request = new RetryingApiRequest<>(
        () -> buildArtistsCall(query, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getPlaylists(String query, Integer limit, Integer offset, ResultCallback<Result<Playlists>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Playlists> request = new RetryingApiRequest<>(
        () -> buildPlaylistsCall(query, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getTopHits(String query, String type, Integer limit, Integer offset, ResultCallback<Result<TopHitsModel>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<TopHitsModel> request = new RetryingApiRequest<>(
        () -> buildTopHitsCall(query, type, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  /**
   * Joins the types with commas before delegating. ["ARTISTS", "TRACKS"] becomes "ARTISTS,TRACKS",
   * an empty list becomes an empty string, and a null list sends a null type.
   */
  public void getTopHitsForTypes(String query, List<String> types, Integer limit, Integer offset, ResultCallback<Result<TopHitsModel>> callback) {
    String typeParam = types != null ? String.join(",", types) : null;
    getTopHits(query, typeParam, limit, offset, callback);
  }

  public void getTracks(String query, Integer limit, Integer offset, ResultCallback<Result<Tracks>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Tracks> request = new RetryingApiRequest<>(
        () -> buildTracksCall(query, limit, offset)
      );
      request.enqueue(callback);
    }
  }
}
