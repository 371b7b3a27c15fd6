/*
 * Declares the Retrofit calls for playlists: searching, featured and user lists, fetching one
 * playlist, creating one, renaming it, replacing, adding or deleting its tracks, and deleting it.
 * Reads are paged by boxed offset and limit values that Retrofit omits from the URL when null.
 * Every write passes its arguments as query values. Only createPlaylist parses a result; the other
 * writes return Void, so their response bodies are ignored.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Playlist;
import com.drataro.upnpcontroller.manager.veltabex.models.PlaylistsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserPlaylistsModel;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Writes use POST and reads use GET; every call needs the app id and user token.
 */
public interface VeltabexPlaylistApi {
    @GET("playlist/search")
    Call<PlaylistsModel> searchPlaylists(@Query("query") String query, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * updatePlaylistName and updatePlaylistTracks both POST to playlist/update; which field
     * changes depends on whether name or track_ids is sent.
     */
    @POST("playlist/update")
    Call<Void> updatePlaylistName(@Query("playlist_id") long playlistId, @Query("name") String name, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @POST("playlist/addTracks")
    Call<Void> addTracksToPlaylist(@Query("playlist_id") long playlistId, @Query("track_ids") String trackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    /**
     * playlist_id is a primitive long, so it is always sent, while offset and limit may be null
     * and then omitted.
     */
    @GET("playlist/get")
    Call<Playlist> getPlaylist(@Query("playlist_id") long playlistId, @Query("extra") String extra, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("playlist/getUserPlaylists")
    Call<UserPlaylistsModel> getUserPlaylists(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Takes playlist_track_ids rather than the track_ids that addTracksToPlaylist sends, so
     * removing tracks uses a different kind of id than adding them.
     */
    @POST("playlist/deleteTracks")
    Call<Void> deletePlaylistTracks(@Query("playlist_id") long playlistId, @Query("playlist_track_ids") String playlistTrackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @GET("playlist/getFeatured")
    Call<PlaylistsModel> getFeaturedPlaylists(@Query("genre_id") Integer genreId, @Query("type") String type, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @POST("playlist/update")
    Call<Void> updatePlaylistTracks(@Query("playlist_id") long playlistId, @Query("track_ids") String trackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @POST("playlist/delete")
    Call<Void> deletePlaylist(@Query("playlist_id") long playlistId, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    /**
     * Unlike the other writes, create returns the new Playlist parsed from the response body.
     */
    @POST("playlist/create")
    Call<Playlist> createPlaylist(@Query("name") String name, @Query("description") String description, @Query("track_ids") String trackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);
}
