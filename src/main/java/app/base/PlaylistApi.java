/*
 * Reads page content from PageService. getGroups fetches a whole page by pageId and getGroup
 * fetches one section of it. The other four methods fetch the albums, artists, playlists or tracks
 * of a pageId plus section, with optional paging. Every method returns early when checkCredentials
 * gives false; otherwise it enqueues a retrying ApiCall carrying the inherited accessToken and
 * sessionId.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Group;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;
import app.network.ApiClient;

import tidal.service.PageService;

import java.util.List;

public class PlaylistApi extends ApiClient {

    public final PageService api = createService(PageService.class);

    public PlaylistApi() {}

    /**
     * limit and offset may be null and go to the service unchanged.
     */
    public void getAlbums(String pageId, String section, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Albums>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getSectionAlbums(pageId, section, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    public void getArtists(String pageId, String section, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Artists>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getSectionArtists(pageId, section, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Returns the page's groups as a list and takes no paging parameters.
     */
    public void getGroups(String pageId, ResultCallback<Result<List<Group>>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getPage(pageId,accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Selects one section of a page and returns it as a single Group.
     */
    public void getGroup(String pageId, String section, ResultCallback<Result<Group>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getPageSection(pageId, section,accessToken, sessionId)).enqueue(callback);
    }

    public void getPlaylists(String pageId, String section, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Playlists>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getSectionPlaylists(pageId, section, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Follows the same pattern as getAlbums, but the response is parsed into Tracks.
     */
    public void getTracks(String pageId, String section, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getSectionTracks(pageId, section, accessToken, sessionId, limit, offset)).enqueue(callback);
    }
}
