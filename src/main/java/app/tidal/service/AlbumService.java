/*
 * Declares Retrofit endpoints for an album's track list and its similar albums. Retrofit builds
 * the implementation, and each method returns a Call that sends nothing until it is executed or
 * enqueued.
 */
package app.tidal.service;

import com.drataro.upnpcontroller.manager.tidal.v1.models.Albums;
import com.drataro.upnpcontroller.manager.tidal.v1.models.Tracks;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface AlbumService {
    /**
     * albumId fills the path. offset and limit are boxed Integers, so passing null leaves that
     * query parameter out of the URL.
     */
    @GET("albums/{albumId}/tracks")
    Call<Tracks> getAlbumTracks(@Path("albumId") long albumId,
                                @Header("Authorization") String SsecToken,
                                @Query("countryCode") String countryCode,
                                @Query("offset") Integer offset,
                                @Query("limit") Integer limit);

    @GET("albums/{albumId}/similar")
    Call<Albums> getSimilarAlbums(@Path("albumId") long albumId,
                                  @Header("Authorization") String SsecToken,
                                  @Query("countryCode") String countryCode,
                                  @Query("offset") Integer offset,
                                  @Query("limit") Integer limit);
}
