/*
 * Client for per-user data on UserService: adding, listing and removing favourite artists, albums,
 * playlists and tracks, listing a user's playlists, and reading session information. Methods that
 * take a userId call validatePositive first and checkCredentials second, so a rejected id stops
 * the call before credentials are looked at. Each then enqueues a retrying ApiCall with the
 * inherited accessToken and sessionId. The list methods turn the optional sort enums into their
 * getValue() strings and send null for an absent enum.
 */
package app.base;

import androidx.annotation.Nullable;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import app.data.Result;
import app.data.ResultCallback;
import app.library.model.ContentRequest;
import app.network.ApiClient;

import tidal.service.UserService;

public class UserApi extends ApiClient {

    public final UserService api = createService(UserService.class);

    public UserApi() {
    }

    /**
     * Adds artistId to userId's favourites. If either check fails, the method returns before any
     * request is built.
     */
    public void addFavoriteArtist(int userId, long artistId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        new ApiCall<>(api.addFavoriteArtist(userId, artistId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Uses the same guard order as addFavoriteArtist; the album id is a long while userId is an
     * int.
     */
    public void addFavoriteAlbum(int userId, long albumId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        new ApiCall<>(api.addFavoriteAlbum(userId, albumId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Playlist ids are Strings here, unlike the numeric artist, album and track ids.
     */
    public void addFavoritePlaylist(int userId, String playlistId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId, callback) || !checkCredentials(callback))
            return;
        new ApiCall<>(api.addFavoritePlaylist(userId, playlistId, accessToken, sessionId)).enqueue(callback);
    }

    public void addFavoriteTrack(int userId, long trackId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        new ApiCall<>(api.addFavoriteTrack(userId, trackId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Both sort values are optional and converted independently, so a direction can be sent
     * without a field or the reverse. Unlike PlaylistWriteApi, ORDER_NULL is not filtered out
     * here; its getValue() result is sent as is.
     */
    public void getFavoriteAlbums(int userId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                  @Nullable Integer limit, @Nullable Integer offset, final ResultCallback<Result<AlbumItems>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        String orderValue = order != null ? order.getValue() : null;
        String orderDirectionValue = orderDirection != null ? orderDirection.getValue() : null;
        new ApiCall<>(api.getFavoriteAlbums(userId, orderValue, orderDirectionValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Same flow as getFavoriteAlbums, returning ArtistItems.
     */
    public void getFavoriteArtists(int userId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                   @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<ArtistItems>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        String orderValue = order != null ? order.getValue() : null;
        String orderDirectionValue = orderDirection != null ? orderDirection.getValue() : null;
        new ApiCall<>(api.getFavoriteArtists(userId, orderValue, orderDirectionValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Favourite playlists come back as PlaylistItems; compare getFavoritePlaylistsByUser, which
     * returns Playlists.
     */
    public void getFavoritePlaylists(int userId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                     @Nullable Integer limit, @Nullable Integer offset, ResultCallback<Result<PlaylistItems>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        String orderValue = order != null ? order.getValue() : null;
        String orderDirectionValue = orderDirection != null ? orderDirection.getValue() : null;
        new ApiCall<>(api.getFavoritePlaylists(userId, orderValue, orderDirectionValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Returns TrackItems; sort handling is the same as in getFavoriteAlbums.
     */
    public void getFavoriteTracks(int userId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                  @Nullable Integer limit, @Nullable Integer offset, final ResultCallback<Result<TrackItems>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        String orderValue = order != null ? order.getValue() : null;
        String orderDirectionValue = orderDirection != null ? orderDirection.getValue() : null;
        new ApiCall<>(api.getFavoriteTracks(userId, orderValue, orderDirectionValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Calls getUserPlaylists rather than a favourites endpoint, and its result type is Playlists
     * rather than PlaylistItems.
     */
    public void getFavoritePlaylistsByUser(int userId, ContentRequest.SortField order, ContentRequest.SortDirection orderDirection,
                                 @Nullable Integer limit, @Nullable Integer offset, final ResultCallback<Result<Playlists>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        String orderValue = order != null ? order.getValue() : null;
        String orderDirectionValue = orderDirection != null ? orderDirection.getValue() : null;
        new ApiCall<>(api.getUserPlaylists(userId, orderValue, orderDirectionValue, accessToken, sessionId, limit, offset)).enqueue(callback);
    }

    /**
     * Takes no userId. Only checkAccessToken runs, and only accessToken is sent to getSessionInfo;
     * sessionId is not used.
     */
    public void getUserInfo(ResultCallback<Result<UserInfo>> callback) {
        if (!checkAccessToken(callback)) return;
        new ApiCall<>(api.getSessionInfo(accessToken)).enqueue(callback);
    }

    /**
     * Mirror of addFavoriteAlbum, with the same validatePositive-then-checkCredentials order.
     */
    public void removeFavoriteAlbum(int userId,long albumId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        new ApiCall<>(api.removeFavoriteAlbum(userId, albumId, accessToken, sessionId)).enqueue(callback);
    }

    public void removeFavoriteArtist(int userId,long artistId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId,callback) || !checkCredentials(callback))
            return;

        new ApiCall<>(api.removeFavoriteArtist(userId, artistId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Takes the playlist id as a String, as addFavoritePlaylist does.
     */
    public void removeFavoritePlaylist(int userId, String playlistId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId, callback)|| !checkCredentials(callback))
            return;

        new ApiCall<>(api.removeFavoritePlaylist(userId, playlistId, accessToken, sessionId)).enqueue(callback);
    }

    /**
     * Mirror of addFavoriteTrack; the checks run in the same order.
     */
    public void removeFavoriteTrack(int userId,long trackId, ResultCallback<Result<Void>> callback) {
        if (!validatePositive(userId, callback)|| !checkCredentials(callback))
            return;

        new ApiCall<>(api.removeFavoriteTrack(userId, trackId, accessToken, sessionId)).enqueue(callback);
    }
}
