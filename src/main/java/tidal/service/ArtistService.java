/*
 * Declares Retrofit endpoints for data under one artist: albums, top tracks and related artists.
 * Each returns a Call that sends no request until it is executed or enqueued.
 */
package tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Artists;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ArtistService {

    /**
     * The filter value goes out as a query parameter alongside paging. Retrofit drops any query
     * argument passed as null, so filter, offset and limit can each be omitted.
     */
    @GET("artists/{artistId}/albums")
    Call<Albums> getArtistAlbums(@Path("artistId") long artistId, @Query("filter") String filter,
                                 @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                 @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("artists/{artistId}/toptracks")
    Call<Tracks> getArtistTopTracks(@Path("artistId") long artistId,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("artists/{artistId}/related")
    Call<Artists> getRelatedArtists(@Path("artistId") long artistId,
                                    @Query("sessionId") String sessionId, @Query("countryCode") String countryCode,
                                    @Query("offset") Integer offset, @Query("limit") Integer limit);

}
