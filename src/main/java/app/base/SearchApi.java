/*
 * Runs searches through SearchService, with one method per result kind: albums, artists, playlists
 * and tracks. Each returns early when checkCredentials gives false. Otherwise it enqueues a
 * retrying ApiCall with the query, the inherited accessToken and sessionId and the optional paging
 * values, and delivers a Result of the matching model type.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.SearchService;

public class SearchApi extends ApiClient {

    public final SearchService api = createService(SearchService.class);

    public SearchApi() {}

    /**
     * query is passed unchanged, with no check for null or empty text. limit and offset may be
     * null.
     */
    public void searchAlbums(String query, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Albums>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.searchAlbums(query, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    public void searchArtists(String query, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Artists>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.searchArtists(query, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    public void searchPlaylists(String query, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Playlists>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.searchPlaylists(query, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Same steps as the other searches; only the service method and the Tracks result type differ.
     */
    public void searchTracks(String query, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.searchTracks(query, accessToken, sessionId, limit, offset)).enqueue(callback);
    }
}
