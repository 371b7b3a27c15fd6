/*
 * Declares one Retrofit GET call for most-popular content matching a query, sent with the app id
 * and user token headers and without paging values.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.MostPopularModel;

import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexMostPopularApi {
    @GET("most-popular/get")
    Call<MostPopularModel> getMostPopular(@Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("query") String query);
}
