/*
 * Declares Retrofit endpoints scoped to one account: a session lookup, ordered and paged listings
 * of four favorite kinds plus the user's own playlists, and an add and a remove call for each
 * favorite kind. Adds POST the item id as a form field to the collection URL. Removes DELETE a URL
 * that ends in that id, so each pair names the same item in different places.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import retrofit2.Call;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserService {

    /**
     * Here the session id is a path segment rather than the sessionId query parameter that every
     * other call in this interface sends, and no country code is passed.
     */
    @GET("sessions/{sessionId}")
    Call<UserInfo> getSessionInfo(@Path("sessionId") String sessionId);

    /**
     * The favorites listings return the item-wrapper models TrackItems, AlbumItems, ArtistItems
     * and PlaylistItems. The own-playlists call returns Playlists. Any null order, orderDirection,
     * offset or limit is dropped from the URL.
     */
    @GET("users/{userId}/favorites/tracks")
    Call<TrackItems> getFavoriteTracks(@Path("userId") int userId,
                                       @Query("order") String order,
                                       @Query("orderDirection") String orderDirection,
                                       @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                       @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("users/{userId}/favorites/albums")
    Call<AlbumItems> getFavoriteAlbums(@Path("userId") int userId,
                                       @Query("order") String order,
                                       @Query("orderDirection") String orderDirection,
                                       @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                       @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("users/{userId}/favorites/artists")
    Call<ArtistItems> getFavoriteArtists(@Path("userId") int userId,
                                         @Query("order") String order,
                                         @Query("orderDirection") String orderDirection,
                                         @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                         @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("users/{userId}/favorites/playlists")
    Call<PlaylistItems> getFavoritePlaylists(@Path("userId") int userId,
                                             @Query("order") String order,
                                             @Query("orderDirection") String orderDirection,
                                             @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                             @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Lists the user's own playlists rather than favorited ones. This is the collection URL that
     * PlaylistService.createPlaylist posts to.
     */
    @GET("users/{userId}/playlists")
    Call<Playlists> getUserPlaylists(@Path("userId") int userId,
                                     @Query("order") String order,
                                     @Query("orderDirection") String orderDirection,
                                     @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                     @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * The track id is a primitive long sent as a form field, so it is always present in the body.
     * The Void type discards the response body.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/tracks")
    Call<Void> addFavoriteTrack(@Path("userId") int userId,
                                @Field("trackId") long trackId,
                                @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @FormUrlEncoded
    @POST("users/{userId}/favorites/albums")
    Call<Void> addFavoriteAlbum(@Path("userId") int userId,
                                @Field("albumId") long albumId,
                                @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @FormUrlEncoded
    @POST("users/{userId}/favorites/artists")
    Call<Void> addFavoriteArtist(@Path("userId") int userId,
                                 @Field("artistId") long artistId,
                                 @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * Playlists are identified by a string uuid field rather than a numeric id, in line with the
     * string playlist ids in PlaylistService.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/playlists")
    Call<Void> addFavoritePlaylist(@Path("userId") int userId,
                                   @Field("uuid") String uuid,
                                   @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * The track id is URL-encoded into the last path segment, and unlike the add call, no form
     * body is sent.
     */
    @DELETE("users/{userId}/favorites/tracks/{trackId}")
    Call<Void> removeFavoriteTrack(@Path("userId") int userId,
                                   @Path("trackId") long trackId,
                                   @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @DELETE("users/{userId}/favorites/albums/{albumId}")
    Call<Void> removeFavoriteAlbum(@Path("userId") int userId,
                                   @Path("albumId") long albumId,
                                   @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @DELETE("users/{userId}/favorites/artists/{artistId}")
    Call<Void> removeFavoriteArtist(@Path("userId") int userId,
                                    @Path("artistId") long artistId,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * The Java parameter is named uuid but fills the playlistId path segment, so callers pass the
     * same string that addFavoritePlaylist sends as its uuid field.
     */
    @DELETE("users/{userId}/favorites/playlists/{playlistId}")
    Call<Void> removeFavoritePlaylist(@Path("userId") int userId,
                                      @Path("playlistId") String uuid,
                                      @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);
}
