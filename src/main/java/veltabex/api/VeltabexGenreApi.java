/*
 * Declares one Retrofit GET call that lists genres a page at a time, with the app id and user
 * token sent as headers.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.GenresModel;

import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexGenreApi {
    @GET("genre/list")
    Call<GenresModel> getGenres(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);
}
