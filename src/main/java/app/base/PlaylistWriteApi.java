/*
 * Client for playlist operations on PlaylistService: creating and deleting playlists, updating
 * title and description, adding and removing tracks, and reading a playlist's tracks. List
 * arguments are joined into one comma-separated string before the call. Each method stops early
 * when its checks fail; otherwise it enqueues an ApiCall with the inherited accessToken and
 * sessionId and the callback.
 */
package app.base;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;
import app.library.model.ContentRequest;
import app.network.ApiClient;

import tidal.service.PlaylistService;

import java.util.List;

public class PlaylistWriteApi extends ApiClient {

    public final PlaylistService api = createService(PlaylistService.class);

    public PlaylistWriteApi() {
    }

    /**
     * Credentials are checked before validateObject looks at trackIds. A list [12, 34] is sent as
     * "12,34". transactionId and onArtifactNotFound are passed through untouched.
     */
    public void addTracks(String playlistId, String transactionId, List<Long> trackIds, Integer onArtifactNotFound, ResultCallback<Result<Void>> callback) {
        if (!checkCredentials(callback) || !validateObject(trackIds,callback))
            return;
        new ApiCall<>(api.updatePlaylistTracks(playlistId, transactionId, TextUtils.join(",", trackIds), onArtifactNotFound,
                accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Calls createPlaylist for userId with the given title and description. Here validatePositive
     * runs before the credential check.
     */
    public void getPlaylist(int userId, String title, String description, ResultCallback<Result<Playlist>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;
        new ApiCall<>(api.createPlaylist(userId, title, description, accessToken, sessionId)).enqueue(callback);
    }

    public void getPlaylistTracks(String playlistId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                  @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback))
            return;

        // ORDER_NULL means no sort, so both the field and the direction are sent as null.
        // Otherwise a direction is sent whenever it is non-null, even when order itself is null.
        String orderValue = (order != null && order != ContentRequest.SortField.ORDER_NULL) ? order.getValue() : null;
        String orderDirectionValue = (orderDirection != null&& order != ContentRequest.SortField.ORDER_NULL) ? orderDirection.getValue() : null;
        new ApiCall<>(api.getPlaylistTracks(playlistId, accessToken, sessionId, orderValue, orderDirectionValue, limit, offset)).enqueue(callback);
    }

    public void getPlaylistItems(String playlistId, @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<Tracks>> callback) {
        if (!checkCredentials(callback))
            return;
        // Makes the same request as getPlaylistTracks, with both sort values left null.
        new ApiCall<>(api.getPlaylistTracks(playlistId, accessToken, sessionId, null, null, limit, offset)).enqueue(callback);
    }

    public void deletePlaylist(String playlistId, ResultCallback<Result<Void>> callback) {
        if (!checkCredentials(callback))
            return;
        new ApiCall<>(api.deletePlaylist(playlistId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * indices are joined the same way as track ids: [0, 3] becomes "0,3".
     */
    public void removeTracks(String playlistId, String transactionId, List<Integer> indices, ResultCallback<Result<Void>> callback) {
        if (!checkCredentials(callback) || !validateObject(indices,callback))
            return;
        new ApiCall<>(api.removePlaylistTrack(playlistId, transactionId, TextUtils.join(",", indices), accessToken, sessionId)).enqueue(callback);
    }

    public void updateItem(String playlistId, String title, String description, ResultCallback<Result<Void>> callback) {
        if (!checkCredentials(callback))
            return;
        new ApiCall<>(api.updatePlaylist(playlistId, title, description, accessToken, sessionId)).enqueue(callback);
    }
}
