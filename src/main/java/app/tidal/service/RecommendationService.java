/*
 * Declares one Retrofit endpoint that returns recommended tracks for a numeric track id. It is
 * paged with offset and limit, and a null value leaves that parameter out of the query.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface RecommendationService {
    @GET("tracks/{trackId}/recommendations")
    Call<TrackItems> getTrackRecommendations(@Path("trackId") long trackId,
                                                  @Header("Authorization") String SsecToken,
                                                  @Query("countryCode") String countryCode,
                                                  @Query("offset") Integer offset,
                                                  @Query("limit") Integer limit);

}
