/*
 * Declares Retrofit calls for a user's favorites, purchases, dynamic track lists and update
 * status, each authenticated by the app id and user token headers. Adding and removing favorites
 * are POSTs whose ids travel as URL query values, not in a body, and whose Void result means the
 * response body is ignored. Albums, tracks and artists share the same create and delete paths;
 * only the query name tells the server which kind of item is meant.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.DynamicModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserItemsModel;
import com.drataro.upnpcontroller.manager.veltabex.models.UserUpdateModel;

import java.util.List;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexFavoriteApi {
    /**
     * Same path as addFavoriteTrack and addFavoriteArtist; album_ids marks these as albums. Albums
     * take a single string, while tracks and artists take one Long.
     */
    @POST("favorite/create")
    Call<Void> addFavoriteAlbums(@Query("album_ids") String albumIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    /**
     * type selects one dynamic list; getDynamicTrackList returns all such lists at once, without
     * paging.
     */
    @GET("dynamic-tracks/get")
    Call<DynamicModel> getDynamicTracks(@Query("type") String type, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @POST("favorite/create")
    Call<Void> addFavoriteTrack(@Query("track_ids") Long trackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    /**
     * Parameter order differs from the other interfaces: headers come first, then type, offset and
     * limit, so positional callers must follow it.
     */
    @GET("favorite/getUserFavorites")
    Call<UserItemsModel> getUserFavorites(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("type") String type, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Shares favorite/delete with the album and artist removals; the track_ids query name selects
     * tracks.
     */
    @POST("favorite/delete")
    Call<Void> removeFavoriteTrack(@Query("track_ids") Long trackIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @GET("purchase/getUserPurchases")
    Call<UserItemsModel> getUserPurchases(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("type") String type, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @POST("favorite/delete")
    Call<Void> removeFavoriteAlbums(@Query("album_ids") String albumIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @POST("favorite/delete")
    Call<Void> removeFavoriteArtist(@Query("artist_ids") Long artistIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @GET("dynamic-tracks/list")
    Call<List<DynamicModel>> getDynamicTrackList(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    /**
     * A read, so it uses GET and takes no paging values.
     */
    @GET("user/update")
    Call<UserUpdateModel> getUserUpdate(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);

    @POST("favorite/create")
    Call<Void> addFavoriteArtist(@Query("artist_ids") Long artistIds, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);
}
