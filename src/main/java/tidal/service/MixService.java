/*
 * Declares Retrofit endpoints for the daily mix list and for a single mix's track items; neither
 * takes paging parameters.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Mix;
import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import java.util.List;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MixService {

    /**
     * The mix id is a string, unlike the numeric ids of the album and track services, and Retrofit
     * URL-encodes it into the path.
     */
    @GET("mixes/{mixId}/items")
    Call<TrackItems> getMixItems(@Path("mixId") String mixId,
                                 @Query("sessionId") String sessionId, @Query("countryCode") String countryCode);

    @GET("mixes/daily/track")
    Call<List<Mix>> getDailyMixes(@Query("sessionId") String sessionId, @Query("countryCode") String countryCode);
}
