/*
 * Browses grouped content through BrowseService: the groups of a module, one sub-group, and the
 * albums, artists, playlists and tracks inside a sub-group. Every public method checks the session
 * first, then enqueues a RetryingApiRequest built from a lambda. The Call is therefore built, with
 * the current token and user id, only when that request asks for it. groupId and moduleId are
 * passed on unchanged and are not checked for null or emptiness here.
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.cache.TidalApiBase;
import app.data.Result;
import app.data.ResultCallback;
import app.tidal.service.BrowseService;

import retrofit2.Call;

import java.util.List;

public class GroupApi extends TidalApiBase {
  public final BrowseService service;

  public GroupApi() {
    this.service = createService(BrowseService.class);
  }

  private Call buildAlbumsCall(String groupId, String moduleId, Integer limit, Integer offset) {
    return this.service.getSubGroupAlbums(groupId, moduleId, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildArtistsCall(String groupId, String moduleId, Integer limit, Integer offset) {
    return this.service.getSubGroupArtists(groupId, moduleId, getAccessToken(), getUserId(), limit, offset);
  }

  /**
   * Takes only the module id and no paging parameters, unlike the sub-group content calls.
   */
  private Call buildGroupsCall(String moduleId) {
    return this.service.getGroups(moduleId, getAccessToken(), getUserId());
  }

  /**
   * Fetches the sub-group itself without paging; its contents come from the four paged builders.
   */
  private Call buildGroupCall(String groupId, String moduleId) {
    return this.service.getSubGroup(groupId, moduleId, getAccessToken(), getUserId());
  }

  private Call buildPlaylistsCall(String groupId, String moduleId, Integer limit, Integer offset) {
    return this.service.getSubGroupPlaylists(groupId, moduleId, getAccessToken(), getUserId(), limit, offset);
  }

  private Call buildTracksCall(String groupId, String moduleId, Integer limit, Integer offset) {
    return this.service.getSubGroupTracks(groupId, moduleId, getAccessToken(), getUserId(), limit, offset);
  }

  /**
   * limit and offset are boxed and passed on as given, with no defaults or range checks applied
   * here.
   */
  public void getAlbums(String groupId, String moduleId, Integer limit, Integer offset, ResultCallback<Result<Albums>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Albums> request = new RetryingApiRequest<>(
        () -> buildAlbumsCall(groupId, moduleId, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  public void getArtists(String groupId, String moduleId, Integer limit, Integer offset, ResultCallback<Result<Artists>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Artists> request = new RetryingApiRequest<>(
        () -> buildArtistsCall(groupId, moduleId, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  /**
   * The result type is a plain list of groups rather than a paged wrapper, matching the
   * RetryingApiRequest type parameter.
   */
  public void getGroups(String moduleId, ResultCallback<Result<List<Group>>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<List<Group>> request = new RetryingApiRequest<>(
        () -> buildGroupsCall(moduleId)
      );
      request.enqueue(callback);
    }
  }

  public void getGroup(String groupId, String moduleId, ResultCallback<Result<Group>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Group> request = new RetryingApiRequest<>(
        () -> buildGroupCall(groupId, moduleId)
      );
      request.enqueue(callback);
    }
  }

  public void getPlaylists(String groupId, String moduleId, Integer limit, Integer offset, ResultCallback<Result<Playlists>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Playlists> request = new RetryingApiRequest<>(
        () -> buildPlaylistsCall(groupId, moduleId, limit, offset)
      );
      request.enqueue(callback);
    }
  }

  /**
   * If the session check fails, the callback receives the NullPointerException Result from
   * TidalApiBase and nothing is enqueued.
   */
  public void getTracks(String groupId, String moduleId, Integer limit, Integer offset, ResultCallback<Result<Tracks>> callback) {
    if (checkSession(callback)) {
      RetryingApiRequest<Tracks> request = new RetryingApiRequest<>(
        () -> buildTracksCall(groupId, moduleId, limit, offset)
      );
      request.enqueue(callback);
    }
  }
}
