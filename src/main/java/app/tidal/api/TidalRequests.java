/*
 * Wraps FavoritesService. It adds and removes favorite albums, artists, playlists and tracks,
 * lists them with sorting and paging, lists a user's playlists and fetches the session's user
 * info. Each public method runs a TidalApiBase guard and, if it passes, hands a call-building
 * lambda to RetryingApiRequest. That class rebuilds the call on every attempt and reports the
 * Result to the callback. The private builders read the access token and the session user id when
 * they run, so a retry sends the values current at that point. Most builders send both the
 * caller-supplied userId and getUserId().
 */
package app.tidal.api;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import app.data.Result;
import app.data.ResultCallback;

import app.library.model.ContentRequest;

import retrofit2.Call;

import app.tidal.service.FavoritesService;

import app.cache.TidalApiBase;

public class TidalRequests extends TidalApiBase {
    /**
     * Created once per instance and used by every builder below.
     */
    public final FavoritesService tidalApi = createService(FavoritesService.class);

    /**
     * The add builders address albums, artists and tracks by numeric id and playlists by uuid; the
     * remove builders below split the same way.
     */
    private Call<Void> addAlbumCall(int userId, long id) {
        return tidalApi.addFavoriteAlbum(userId, id, getAccessToken(), getUserId());
    }

    private Call<Void> addArtistCall(int userId, long id) {
        return tidalApi.addFavoriteArtist(userId, id, getAccessToken(), getUserId());
    }

    private Call<Void> addPlaylistCall(int userId, String uuid) {
        return tidalApi.addFavoritePlaylist(userId, uuid, getAccessToken(), getUserId());
    }

    private Call<Void> addTrackCall(int userId, long id) {
        return tidalApi.addFavoriteTrack(userId, id, getAccessToken(), getUserId());
    }

    /**
     * The list builders take sort and paging values that may be null, already turned into strings
     * by the public methods, and pass them to the service unchanged.
     */
    private Call<AlbumItems> albumItemsCall(final int userId, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return tidalApi.getFavoriteAlbums(userId, sortField, sortDirection, getAccessToken(), getUserId(), limit, offset);
    }

    private Call<ArtistItems> artistItemsCall(final int userId, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return tidalApi.getFavoriteArtists(userId, sortField, sortDirection, getAccessToken(), getUserId(), limit, offset);
    }

    private Call<PlaylistItems> playlistItemsCall(final int userId, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return tidalApi.getFavoritePlaylists(userId, sortField, sortDirection, getAccessToken(), getUserId(), limit, offset);
    }

    private Call<TrackItems> trackItemsCall(final int userId, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return tidalApi.getFavoriteTracks(userId, sortField, sortDirection, getAccessToken(), getUserId(), limit, offset);
    }

    /**
     * Same shape as the favorite lists, but it calls getUserPlaylists instead of a favorites
     * endpoint.
     */
    private Call<Playlists> playlistsCall(final int userId, final String sortField, final String sortDirection, final Integer limit, final Integer offset) {
        return tidalApi.getUserPlaylists(userId, sortField, sortDirection, getAccessToken(), getUserId(), limit, offset);
    }

    /**
     * The only builder that sends just the access token, with neither the caller's userId nor the
     * session user id.
     */
    private Call<UserInfo> userInfoCall() {
        return tidalApi.getSession(getAccessToken());
    }

    private Call<Void> removeAlbumCall(int userId, long id) {
        return tidalApi.removeFavoriteAlbum(userId, id, getAccessToken(), getUserId());
    }

    private Call<Void> removeArtistCall(int userId, long id) {
        return tidalApi.removeFavoriteArtist(userId, id, getAccessToken(), getUserId());
    }

    private Call<Void> removePlaylistCall(int userId, String uuid) {
        return tidalApi.removeFavoritePlaylist(userId, uuid, getAccessToken(), getUserId());
    }

    private Call<Void> removeTrackCall(int userId, long id) {
        return tidalApi.removeFavoriteTrack(userId, id, getAccessToken(), getUserId());
    }

    public void getArtistItems(final int userId, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                               final Integer limit, final Integer offset, final ResultCallback<Result<ArtistItems>> callback) {
        // When checkIdAndSession returns false, no call is built and nothing is enqueued.
        if (checkIdAndSession(userId, callback)) {
            // Unlike getPlaylistTracks, there is no ORDER_NULL check here, so every non-null enum
            // value, ORDER_NULL included, is sent as its getValue() string; only null becomes
            // null.
            final String fieldValue = (sortField != null ? sortField.getValue() : null);
            final String directionValue = (sortDirection != null ? sortDirection.getValue() : null);

            // The lambda captures the converted strings, so each retry repeats the same sort and
            // paging arguments.
            new RetryingApiRequest<>(() -> artistItemsCall(userId, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }

    public void getPlaylistItems(final int userId, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                                 final Integer limit, final Integer offset, final ResultCallback<Result<PlaylistItems>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Favorite playlists use the same null-to-null mapping of the sort arguments.
            final String fieldValue = (sortField != null ? sortField.getValue() : null);
            final String directionValue = (sortDirection != null ? sortDirection.getValue() : null);

            new RetryingApiRequest<>(() -> playlistItemsCall(userId, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }

    public void getTrackItems(final int userId, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                              final Integer limit, final Integer offset, final ResultCallback<Result<TrackItems>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Favorite tracks are converted the same way, with ORDER_NULL passed through as a
            // value.
            final String fieldValue = (sortField != null ? sortField.getValue() : null);
            final String directionValue = (sortDirection != null ? sortDirection.getValue() : null);

            new RetryingApiRequest<>(() -> trackItemsCall(userId, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }

    public void getPlaylists(final int userId, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                             final Integer limit, final Integer offset, final ResultCallback<Result<Playlists>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // The user's own playlists take the same sort conversion; a null limit or offset
            // passes through as null.
            final String fieldValue = (sortField != null ? sortField.getValue() : null);
            final String directionValue = (sortDirection != null ? sortDirection.getValue() : null);

            new RetryingApiRequest<>(() -> playlistsCall(userId, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }

    public void getUserInfo(final ResultCallback<Result<UserInfo>> callback) {
        // Guarded by checkToken alone because this request needs no user id; a method reference is
        // enough since there are no arguments to capture.
        if (checkToken(callback)) {
            new RetryingApiRequest<>(this::userInfoCall).enqueue(callback);
        }
    }

    public void removeFavoriteAlbum(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // A failed removal is retried like any other request, so up to three identical delete
            // requests may be sent for one call.
            new RetryingApiRequest<>(() -> removeAlbumCall(userId, id)).enqueue(callback);
        }
    }

    public void removeFavoriteArtist(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            new RetryingApiRequest<>(() -> removeArtistCall(userId, id)).enqueue(callback);
        }
    }

    public void removeFavoritePlaylist(final int userId, final String uuid, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Playlist favorites are removed by uuid, which is passed through unchanged.
            new RetryingApiRequest<>(() -> removePlaylistCall(userId, uuid)).enqueue(callback);
        }
    }

    public void removeFavoriteTrack(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Track removal follows the same guard-then-enqueue pattern as the other removals.
            new RetryingApiRequest<>(() -> removeTrackCall(userId, id)).enqueue(callback);
        }
    }

    public void addFavoriteAlbum(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // A non-2xx answer to an add is retried, so the same add may reach the service more
            // than once before the callback is called.
            new RetryingApiRequest<>(() -> addAlbumCall(userId, id)).enqueue(callback);
        }
    }

    public void addFavoriteArtist(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            new RetryingApiRequest<>(() -> addArtistCall(userId, id)).enqueue(callback);
        }
    }

    public void addFavoritePlaylist(final int userId, final String uuid, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Playlist favorites are added by uuid rather than by numeric id.
            new RetryingApiRequest<>(() -> addPlaylistCall(userId, uuid)).enqueue(callback);
        }
    }

    public void addFavoriteTrack(final int userId, final long id, final ResultCallback<Result<Void>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Track ids are longs, passed straight to the builder with the caller's userId.
            new RetryingApiRequest<>(() -> addTrackCall(userId, id)).enqueue(callback);
        }
    }

    public void getAlbumItems(final int userId, final ContentRequest.SortField sortField, final ContentRequest.SortDirection sortDirection,
                              final Integer limit, final Integer offset, final ResultCallback<Result<AlbumItems>> callback) {
        if (checkIdAndSession(userId, callback)) {
            // Same conversion as the other lists: ORDER_NULL is not filtered here either.
            final String fieldValue = (sortField != null ? sortField.getValue() : null);
            final String directionValue = (sortDirection != null ? sortDirection.getValue() : null);

            // The converted strings, limit and offset are captured once, so every attempt asks for
            // the same page.
            new RetryingApiRequest<>(() -> albumItemsCall(userId, fieldValue, directionValue, limit, offset)).enqueue(callback);
        }
    }
}
