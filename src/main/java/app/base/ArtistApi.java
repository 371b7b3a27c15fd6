/*
 * Wraps three artist endpoints of ArtistService. Each method returns early when checkCredentials
 * gives false. Otherwise it sends the artist id, the paging values and the inherited accessToken
 * and sessionId through an ApiCall, which retries and reports to the callback.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;
import app.library.model.ArtistRequest;
import app.network.ApiClient;

import tidal.service.ArtistService;

public class ArtistApi extends ApiClient {

    public final ArtistService api = createService(ArtistService.class);

    public ArtistApi() {}

    public void getAlbums(long artistId, @Nullable ArtistRequest.ReleaseType release,
                          @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Albums>> callback) {
        // The release filter is sent as the enum's getValue() string, or as null when no release
        // type is given. This conversion runs before the credential check.
        String releaseValue = release != null ? release.getValue() : null;
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getArtistAlbums(artistId, releaseValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Fetches through getRelatedArtists for the given artistId, with optional paging.
     */
    public void getArtists(long artistId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Artists>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getRelatedArtists(artistId, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    public void getTracks(long artistId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback)) return;
        new ApiCall<>(api.getArtistTopTracks(artistId, accessToken, sessionId, limit, offset)).enqueue(callback);
    }
}
