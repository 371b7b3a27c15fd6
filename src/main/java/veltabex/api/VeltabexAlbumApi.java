/*
 * Declares Retrofit GET calls for album search, featured albums and a single album; each call
 * sends the app id and user token as headers and paging as offset and limit query values.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Album;
import com.drataro.upnpcontroller.manager.veltabex.models.AlbumsModel;

import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexAlbumApi {
    @GET("album/search")
    Call<AlbumsModel> searchAlbums(@Query("query") String query, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("album/getFeatured")
    Call<AlbumsModel> getFeaturedAlbums(@Query("genre_id") Integer genreId, @Query("type") String type, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * The album id is sent as a string query value; Retrofit leaves a null offset or limit out of
     * the URL.
     */
    @GET("album/get")
    Call<Album> getAlbum(@Query("album_id") String albumId, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);
}
