package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.TrackItems;

import retrofit.Call;

import http.GET;
import http.Path;
import http.Query;

public interface TrackService {

    /**
     * Recommendations come back as TrackItems, not Tracks, and are paged by offset and limit.
     */
    @GET("tracks/{trackId}/recommendations")
    Call<TrackItems> getTrackRecommendations(@Path("trackId") long trackId,
                                             @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                             @Query("offset") Integer offset, @Query("limit") Integer limit);

}
