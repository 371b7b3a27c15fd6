/*
 * Declares Retrofit endpoints that list daily track mixes and fetch one mix's items by its String
 * id. Neither call sends offset or limit.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface MixService {
    @GET("mixes/daily/track")
    Call<List<Mix>> getDailyMixes(@Header("Authorization") String SsecToken,
                                   @Query("countryCode") String countryCode);

    /**
     * A null mixId fails when the request is built, because Retrofit does not accept null path
     * values.
     */
    @GET("mixes/{mixId}/items")
    Call<TrackItems> getMixItems(@Path("mixId") String mixId,
                                     @Header("Authorization") String SsecToken,
                                     @Query("countryCode") String countryCode);
}
