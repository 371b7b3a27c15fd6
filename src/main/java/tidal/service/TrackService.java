/*
 * Declares a single Retrofit endpoint that fetches paged recommendations for one track, keyed by
 * its numeric id in the path and returned as TrackItems.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TrackService {

    @GET("tracks/{trackId}/recommendations")
    Call<TrackItems> getTrackRecommendations(@Path("trackId") long trackId,
                                             @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                             @Query("offset") Integer offset, @Query("limit") Integer limit);

}
