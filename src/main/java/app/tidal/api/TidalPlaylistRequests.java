/*
 * Wraps the playlist endpoints of PlaylistService. Each public method first runs a TidalApiBase
 * guard. If the guard passes, it turns list and enum arguments into the strings the service takes
 * and hands a call-building lambda to RetryingApiRequest, which delivers the outcome to the
 * callback. The private builders read the access token and user id each time they run. Because
 * RetryingApiRequest invokes the lambda once per attempt, a retry sends whatever credentials are
 * current at that moment. When a guard returns false, no call is built or enqueued.
 */
package app.tidal.api;

import android.text.TextUtils;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import app.data.Result;
import app.data.ResultCallback;

import app.library.model.ContentRequest;

import retrofit2.Call;

import java.util.List;

import app.tidal.service.PlaylistService;

import app.cache.TidalApiBase;

public class TidalPlaylistRequests extends TidalApiBase {
    /**
     * Created once per instance through TidalApiBase.createService and shared by every builder
     * below.
     */
    public final PlaylistService playlistApi = createService(PlaylistService.class);

    private Call<Void> addTracksCall(String uuid, final String etag, final String trackIds, final Integer toIndex) {
        return playlistApi.addPlaylistTracks(uuid, etag, trackIds, toIndex, getAccessToken(), getUserId());
    }

    /**
     * Builds the service's createPlaylist call from the given userId, uuid and indent plus the
     * session token and user id; getPlaylist is its only caller here.
     */
    private Call<Playlist> getPlaylistCall(final int userId, String uuid, final String indent) {
        return playlistApi.createPlaylist(userId, uuid, indent, getAccessToken(), getUserId());
    }

    private Call<Tracks> getPlaylistTracksCall(String uuid, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return playlistApi.getPlaylistTracks(uuid, getAccessToken(), getUserId(), sortField, sortDirection, limit, offset);
    }

    /**
     * Uses the same service method as the sorted variant, with both sort arguments null, so only
     * limit and offset are sent.
     */
    private Call<Tracks> getPlaylistTracksPageCall(String uuid, final Integer limit, final Integer offset) {
        return playlistApi.getPlaylistTracks(uuid, getAccessToken(), getUserId(), null, null, limit, offset);
    }

    private Call<Void> deletePlaylistCall(String uuid) {
        return playlistApi.deletePlaylist(uuid, getAccessToken(), getUserId());
    }

    private Call<Void> removePlaylistItemsCall(String uuid, final String etag, final String indices) {
        return playlistApi.removePlaylistTrack(uuid, etag, indices, getAccessToken(), getUserId());
    }

    private Call<Void> updatePlaylistCall(String uuid, final String title, final String description) {
        return playlistApi.updatePlaylist(uuid, title, description, getAccessToken(), getUserId());
    }

    public void removePlaylistItems(String uuid, final String etag, List<Integer> indices, ResultCallback<Result<Void>> callback) {
        if (checkSession(callback) && checkNonNull(indices, callback)) {
            // Joined once before enqueueing, so every retry sends the same text; for example,
            // indices [0, 3, 5] become "0,3,5". Because of the &&, checkNonNull runs only after
            // checkSession has passed.
            final String indexValue = TextUtils.join(",", indices);

            new RetryingApiRequest<>(() -> removePlaylistItemsCall(uuid, etag, indexValue)).enqueue(callback);
        }
    }

    public void updatePlaylist(final String uuid, final String title, final String description, ResultCallback<Result<Void>> callback) {
        if (checkSession(callback)) {
            new RetryingApiRequest<>(() -> updatePlaylistCall(uuid, title, description)).enqueue(callback);
        }
    }

    public void addTracksToPlaylist(String uuid, final String etag, List<Long> trackIds, final Integer toIndex, ResultCallback<Result<Void>> callback) {
        if (checkSession(callback) && checkNonNull(trackIds, callback)) {
            // Track ids are joined the same way, so [101, 202] becomes "101,202"; toIndex passes
            // through unchanged and may be null.
            final String trackValue = TextUtils.join(",", trackIds);

            new RetryingApiRequest<>(() -> addTracksCall(uuid, etag, trackValue, toIndex)).enqueue(callback);
        }
    }

    public void getPlaylist(final int userId, String uuid, final String indent, final ResultCallback<Result<Playlist>> callback) {
        // Uses checkIdAndSession rather than checkSession because this request also carries the
        // caller-supplied userId.
        if (checkIdAndSession(userId, callback)) {
            new RetryingApiRequest<>(() -> getPlaylistCall(userId, uuid, indent)).enqueue(callback);
        }
    }

    public void getPlaylistTracks(String uuid, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                                  final Integer limit, final Integer offset, final ResultCallback<Result<Tracks>> callback) {
        if (checkSession(callback)) {
            // A null field or ORDER_NULL sends no sort field.
            final String fieldValue = ((sortField != null) && (sortField != ContentRequest.SortField.ORDER_NULL) ? sortField.getValue() : null);
            // This test checks sortField, not sortDirection. So ORDER_NULL with any direction
            // sends neither value, while a null field with a non-null direction still sends the
            // direction.
            final String directionValue = ((sortDirection != null) && (sortField != ContentRequest.SortField.ORDER_NULL) ? sortDirection.getValue() : null);

            new RetryingApiRequest<>(() -> getPlaylistTracksCall(uuid, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }

    public void getPlaylistTracksPage(String uuid, final Integer limit, final Integer offset, final ResultCallback<Result<Tracks>> callback) {
        if (checkSession(callback)) {
            // Only the session guard runs; limit and offset may be null and pass through as given.
            new RetryingApiRequest<>(() -> getPlaylistTracksPageCall(uuid, limit, offset)).enqueue(callback);
        }
    }

    public void deletePlaylist(String uuid, final ResultCallback<Result<Void>> callback) {
        // Only the session is checked; the uuid is passed on as given, null included.
        if (checkSession(callback)) {
            new RetryingApiRequest<>(() -> deletePlaylistCall(uuid)).enqueue(callback);
        }
    }
}
