/*
 * Declares Retrofit GET calls for track search, paged by offset and limit, and for fetching one
 * track by id without paging; both send the app id and user token headers.
 */
package veltabex.api;

import com.drataro.upnpcontroller.manager.veltabex.models.Track;
import com.drataro.upnpcontroller.manager.veltabex.models.TracksModel;

import retrofit2.http.Header;
import retrofit2.http.Query;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VeltabexTrackApi {
    @GET("track/search")
    Call<TracksModel> searchTracks(@Query("query") String query, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("track/get")
    Call<Track> getTrack(@Query("track_id") Long trackId, @Header("X-App-Id") String appId, @Header("X-User-Auth-Token") String token);
}
