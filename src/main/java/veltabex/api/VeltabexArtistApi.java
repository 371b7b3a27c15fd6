/*
 * Declares Retrofit GET calls that fetch one artist by numeric id or search artists by text, both
 * sent with the app id and user token headers.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Artist;
import com.drataro.upnpcontroller.manager.veltabex.models.ArtistsModel;

import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexArtistApi {
    /**
     * extra is passed through as a raw query value; nothing here limits what it may hold.
     */
    @GET("artist/get")
    Call<Artist> getArtist(@Query("artist_id") Long artistId, @Query("extra") String extra, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("artist/search")
    Call<ArtistsModel> searchArtists(@Query("query") String query, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);
}
