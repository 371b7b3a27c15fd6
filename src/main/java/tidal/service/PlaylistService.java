/*
 * Declares Retrofit endpoints for reading and editing playlists: ordered, paged track listing,
 * adding tracks at an index, retitling, creation under a user, deletion, and removal of tracks by
 * index. The two calls that change track positions also carry a caller-supplied If-None-Match
 * header value.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Playlist;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.Call;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PlaylistService {

    /**
     * order and orderDirection are passed through unchanged; null leaves them, or the paging
     * values, out of the URL.
     */
    @GET("playlists/{playlistId}/tracks")
    Call<Tracks> getPlaylistTracks(@Path("playlistId") String playlistId,
                                   @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                   @Query("order") String order,
                                   @Query("orderDirection") String orderDirection,
                                   @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Sends trackIds and toIndex as a form-encoded body. trackIds travels as one field, so any
     * joining of several ids is up to the caller.
     */
    @FormUrlEncoded
    @POST("playlists/{playlistId}/tracks")
    Call<Void> updatePlaylistTracks(@Path("playlistId") String playlistId,
                                    @Header("If-None-Match") String ifNoneMatch,
                                    @Field("trackIds") String trackIds,
                                    @Field("toIndex") Integer toIndex,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @FormUrlEncoded
    @POST("playlists/{playlistId}")
    Call<Void> updatePlaylist(@Path("playlistId") String playlistId,
                              @Field("title") String title,
                              @Field("description") String description,
                              @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * Unlike the other playlist calls, this one is keyed by a numeric user id and returns the
     * created Playlist deserialized from the response body.
     */
    @FormUrlEncoded
    @POST("users/{userId}/playlists")
    Call<Playlist> createPlaylist(@Path("userId") int userId,
                                  @Field("title") String title,
                                  @Field("description") String description,
                                  @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @DELETE("playlists/{playlistId}")
    Call<Void> deletePlaylist(@Path("playlistId") String playlistId,
                              @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    /**
     * The indexs string becomes one URL-encoded path segment, so its format is whatever the caller
     * builds.
     */
    @DELETE("playlists/{playlistId}/tracks/{indexs}")
    Call<Void> removePlaylistTrack(@Path("playlistId") String playlistId,
                                   @Header("If-None-Match") String ifNoneMatch,
                                   @Path("indexs") String indexs,
                                   @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

}
