/*
 * Declares Retrofit endpoints for a user's library: a session lookup, paged lists of favorite
 * tracks, albums, artists and playlists, the user's own playlists, and add and remove calls for
 * each favorite kind. getSession is the only call that takes no userId. Add calls send the item id
 * as a form field, while remove calls put it in the path. Each returns a Call that runs only when
 * executed or enqueued.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.AlbumItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.ArtistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.PlaylistItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;
import com.drataro.upnpcontroller.manager.tidal.v1.models.UserInfo;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface FavoritesService {
    /**
     * Sends only the Authorization header, with no countryCode or paging.
     */
    @GET("sessions")
    Call<UserInfo> getSession(
            @Header("Authorization") String SsecToken
    );

    /**
     * The five list methods share this parameter order. order and orderDirection are passed
     * through unchecked, and any query value left null is dropped from the URL.
     */
    @GET("users/{userId}/favorites/tracks")
    Call<TrackItems> getFavoriteTracks(
            @Path("userId") int userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    /**
     * userId is an int here, while the track, album and artist ids elsewhere in this interface are
     * long.
     */
    @GET("users/{userId}/favorites/albums")
    Call<AlbumItems> getFavoriteAlbums(
            @Path("userId") int userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    @GET("users/{userId}/favorites/artists")
    Call<ArtistItems> getFavoriteArtists(
            @Path("userId") int userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    /**
     * Lists the user's own playlists from users/{userId}/playlists rather than the favorites
     * subtree, and returns Playlists instead of an items wrapper.
     */
    @GET("users/{userId}/playlists")
    Call<Playlists> getUserPlaylists(
            @Path("userId") int userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    @GET("users/{userId}/favorites/playlists")
    Call<PlaylistItems> getFavoritePlaylists(
            @Path("userId") int userId,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    @FormUrlEncoded
    @POST("users/{userId}/favorites/tracks")
    Call<Void> addFavoriteTrack(@Path("userId") int userId,
                                     @Field("trackId") long trackId,
                                     @Header("Authorization") String SsecToken,
                                     @Query("countryCode") String countryCode);

    /**
     * The matching delete puts the same id in the path instead of the body. With Call<Void>, any
     * response body is discarded, so success must be read from the response status.
     */
    @DELETE("users/{userId}/favorites/tracks/{trackId}")
    Call<Void> removeFavoriteTrack(@Path("userId") int userId,
                                          @Path("trackId") long trackId,
                                          @Header("Authorization") String SsecToken,
                                          @Query("countryCode") String countryCode);

    /**
     * Same form-field pattern as addFavoriteTrack, with the field named albumId.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/albums")
    Call<Void> addFavoriteAlbum(@Path("userId") int userId,
                                          @Field("albumId") long albumId,
                                          @Header("Authorization") String SsecToken,
                                          @Query("countryCode") String countryCode);

    @DELETE("users/{userId}/favorites/albums/{albumId}")
    Call<Void> removeFavoriteAlbum(@Path("userId") int userId,
                                           @Path("albumId") long albumId,
                                           @Header("Authorization") String SsecToken,
                                           @Query("countryCode") String countryCode);

    @FormUrlEncoded
    @POST("users/{userId}/favorites/artists")
    Call<Void> addFavoriteArtist(@Path("userId") int userId,
                                           @Field("artistId") long artistId,
                                           @Header("Authorization") String SsecToken,
                                           @Query("countryCode") String countryCode);

    @DELETE("users/{userId}/favorites/artists/{artistId}")
    Call<Void> removeFavoriteArtist(@Path("userId") int userId,
                                            @Path("artistId") long artistId,
                                            @Header("Authorization") String SsecToken,
                                            @Query("countryCode") String countryCode);

    /**
     * Playlists are keyed by a String uuid rather than a numeric id, both in the form field here
     * and in the path of the delete below.
     */
    @FormUrlEncoded
    @POST("users/{userId}/favorites/playlists")
    Call<Void> addFavoritePlaylist(@Path("userId") int userId,
                                         @Field("uuid") String uuid,
                                         @Header("Authorization") String SsecToken,
                                         @Query("countryCode") String countryCode);

    /**
     * A null uuid cannot fill the path; Retrofit rejects it with an exception when the request is
     * built.
     */
    @DELETE("users/{userId}/favorites/playlists/{uuid}")
    Call<Void> removeFavoritePlaylist(@Path("userId") int userId,
                                              @Path("uuid") String uuid,
                                              @Header("Authorization") String SsecToken,
                                              @Query("countryCode") String countryCode);
}
