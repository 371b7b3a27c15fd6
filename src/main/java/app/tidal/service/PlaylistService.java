/*
 * Declares Retrofit endpoints to read a playlist's tracks and to create, rename, delete and edit
 * playlists. Playlists are addressed by a String id, and only creation uses the numeric userId.
 * The two track-editing calls also send the caller's etag in an If-None-Match header.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface PlaylistService {
    /**
     * countryCode comes before order and orderDirection here, unlike the favorites lists, so the
     * positional arguments differ between the two interfaces.
     */
    @GET("playlists/{playlistId}/tracks")
    Call<Tracks> getPlaylistTracks(
            @Path("playlistId") String playlistId,
            @Header("Authorization") String SsecToken,
            @Query("countryCode") String countryCode,
            @Query("order") String order,
            @Query("orderDirection") String orderDirection,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit
    );

    /**
     * Only creation returns a body, a Playlist. name goes in the form as title, and a null field
     * is left out of the body.
     */
    @FormUrlEncoded
    @POST("users/{userId}/playlists")
    Call<Playlist> createPlaylist(@Path("userId") int userId,
                                           @Field("title") String name,
                                           @Field("description") String description,
                                           @Header("Authorization") String SsecToken,
                                           @Query("countryCode") String countryCode);

    /**
     * POSTs to the playlist's own path with the same title and description fields. Call<Void>
     * discards any response body.
     */
    @FormUrlEncoded
    @POST("playlists/{playlistId}")
    Call<Void> updatePlaylist(@Path("playlistId") String playlistId,
                                        @Field("title") String name,
                                        @Field("description") String description,
                                        @Header("Authorization") String SsecToken,
                                        @Query("countryCode") String countryCode);

    @DELETE("playlists/{playlistId}")
    Call<Void> deletePlaylist(@Path("playlistId") String playlistId,
                                        @Header("Authorization") String SsecToken,
                                        @Query("countryCode") String countryCode);

    /**
     * trackIds is a single String form field, so several ids are sent only if the caller has
     * joined them into it. toIndex is boxed and omitted when null.
     */
    @FormUrlEncoded
    @POST("playlists/{playlistId}/tracks")
    Call<Void> addPlaylistTracks(@Path("playlistId") String playlistId,
                                @Header("If-None-Match") String etag,
                                @Field("trackIds") String trackIds,
                                @Field("toIndex") Integer toIndex,
                                @Header("Authorization") String SsecToken,
                                @Query("countryCode") String countryCode);

    /**
     * indexs fills one path segment exactly as given, and the etag header is omitted when null.
     */
    @DELETE("playlists/{playlistId}/tracks/{indexs}")
    Call<Void> removePlaylistTrack(@Path("playlistId") String playlistId,
                                              @Header("If-None-Match") String etag,
                                              @Path("indexs") String indexs,
                                              @Header("Authorization") String SsecToken,
                                              @Query("countryCode") String countryCode);

}
